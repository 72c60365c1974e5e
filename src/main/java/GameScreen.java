/*
 * Runs a small racing game on a full-screen GameCanvas. One game thread in run() advances the
 * clock, drains the key queue, steps either the menu system or the race, and has paint() render
 * the whole frame into a 176x220 back buffer. All fields are static and shared between that thread
 * and the key callbacks, which append to a small queue while holding the instance lock. Resources
 * are jar entries read through a single shared resourceStream: images are raw palette-indexed
 * records that encodePngImage rebuilds as PNG bytes for Image.createImage, and options and score
 * tables persist in record stores. Menus, key lists and group tables come from gameData, which is
 * loaded from resource "i", and the race simulates seven cars in the flat carState array using
 * fixed 30 ms physics steps.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable of the game thread. The constructor that takes the host sets
 * instance and creates gameThread but does not start it.
 */
public final class GameScreen
        extends GameCanvas
        implements Runnable {

    /**
     * Fills the 256-entry table for the reflected CRC-32 that PNG chunks use. Each entry is its
     * byte value shifted right eight times, XORed with the polynomial 0xedb88320 whenever a 1 bit
     * drops out. updateCrc builds the table on first use.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Folds length bytes into the static crc, one byte per table lookup. The caller must set crc
     * to -1 first and XOR the result with -1 afterwards, as writePngChunk does. The & 0xff keeps
     * the index in range even though data[i] is a signed byte that gets sign-extended.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
    }

    /**
     * Stores value big-endian in chunkBuffer[offset..offset+3], the byte order PNG uses for its
     * fields. A width of 40 at offset 0 gives the bytes 0, 0, 0, 40.
     */
    private static void putIntAt(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >>> 24);
        chunkBuffer[offset + 1] = (byte) ((value >>> 16) & 0xff);
        chunkBuffer[offset + 2] = (byte) ((value >>> 8) & 0xff);
        chunkBuffer[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * pngPosition is the write position in pngBuffer, shared by all the PNG writers.
     */
    private static void writePngBytes(byte[] data, int length) {
        // pngBuffer holds 16270 bytes, so a PNG that outgrows it throws
        // ArrayIndexOutOfBoundsException here. decodeImage catches that exception, and the image
        // slot stays null.
        for (int i = 0; i < length; i++) {
            pngBuffer[pngPosition++] = data[i];
        }
    }

    /**
     * Appends value big-endian at pngPosition and advances the position by four. Each byte cast
     * keeps only the low eight bits of its shift, so no masks are needed.
     */
    private static void writePngInt(int value) {
        pngBuffer[pngPosition++] = (byte) (value >>> 24);
        pngBuffer[pngPosition++] = (byte) (value >>> 16);
        pngBuffer[pngPosition++] = (byte) (value >>> 8);
        pngBuffer[pngPosition++] = (byte) value;
    }

    /**
     * Writes one complete chunk: the length, the 4-byte type, the first length bytes of
     * chunkBuffer, then a CRC-32 that covers the type and data but not the length, as PNG
     * requires. chunkBuffer is reused for every chunk, so callers fill it right before each call.
     */
    private static void writePngChunk(byte[] type, int length) {
        crc = -1;
        writePngInt(length);
        writePngBytes(type, 4);
        writePngBytes(chunkBuffer, length);
        // The checksum runs over the type first and then the data; swapping these two calls would
        // produce a different CRC.
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        writePngInt(crc ^ -1);
    }

    /**
     * Turns the raw image record at imageIndex in pngBuffer into a PNG file, written over
     * pngBuffer from index 0, and returns the index just past the record. The record holds a
     * 2-byte width, a 2-byte height (both big-endian), a 1-byte index into palettes,
     * then width*height palette indices. The PNG must never overtake the read position,
     * which is why decodeImage puts the record at the tail of the buffer.
     */
    private static int encodePngImage(int imageIndex)
            throws Exception {
        // Build a minimal PNG byte-stream from indexed pixel data in pngBuffer.
        pngPosition = 0;

        byte[] pngSignature = {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a};
        writePngBytes(pngSignature, pngSignature.length);

        // readUInt16 treats both bytes as unsigned, so widths and heights above 127 read
        // correctly.
        int width = readUInt16(imageIndex);
        imageIndex += 2;
        int height = readUInt16(imageIndex);
        imageIndex += 2;
        // Java bytes are signed, so a stored palette row of 200 reads as -56; adding 256 restores
        // 200.
        int paletteIndex = pngBuffer[imageIndex++];
        if (paletteIndex < 0) {
            paletteIndex += 256;
        }

        // The 13-byte IHDR body: width and height big-endian, then bit depth 8 and colour type 3,
        // so each pixel byte is one palette index, with no interlacing.
        putIntAt(0, width);
        putIntAt(4, height);
        chunkBuffer[8] = 8;  // bit depth
        chunkBuffer[9] = 3;  // colour type: indexed
        chunkBuffer[10] = 0; // compression method
        chunkBuffer[11] = 0; // filter method
        chunkBuffer[12] = 0; // interlace method
        writePngChunk(ihdrType, 13);

        // PLTE chunk – expand RGB 565 palette entries to 24-bit RGB.
        for (int i = 1; i < palettes[paletteIndex].length; i++) {
            // Entry i lands at chunkBuffer[i*3..i*3+2]. The 5- and 6-bit channels widen to 8 bits
            // by shifting left and copying their top bits into the low bits, so 31 becomes 255, 63
            // becomes 255 and 0 stays 0.
            short color = palettes[paletteIndex][i];
            int r = (color >> 11) & 0x1f;
            chunkBuffer[i * 3] = (byte) ((r << 3) + (r >> 2));
            int g = (color >> 5) & 0x3f;
            chunkBuffer[i * 3 + 1] = (byte) ((g << 2) + (g >> 4));
            int b = color & 0x1f;
            chunkBuffer[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
        }
        writePngChunk(plteType, palettes[paletteIndex].length * 3 + 3);

        // tRNS chunk – first palette entry is transparent.
        writePngChunk(trnsType, 1);

        // IDAT chunk start – zlib header.
        chunkBuffer[0] = 0x78;
        chunkBuffer[1] = (byte) 0xda;
        // The two-byte zlib header goes out as an IDAT chunk of its own. PNG decoders join the
        // data of all IDAT chunks, so the zlib stream may be split across chunks at any point.
        writePngChunk(idatType, 2);

        // Adler-32 state for the zlib trailer. As zlib defines it, s1 starts at 1 and s2 at 0, and
        // both are reduced mod 65521 after every byte.
        int s1 = 1, s2 = 0;
        // The raw scanline data is height rows, each one filter byte plus width indices. A 40x30
        // image gives 30 * 41 = 1230 bytes.
        int bytesRemaining = height * (width + 1);
        int pixelsEmitted = 0;
        // Sends the scanlines as deflate stored (uncompressed) blocks, each wrapped in its own
        // IDAT chunk. Because this is a do-while, at least one block goes out, so an image with no
        // bytes still gets a single final empty block.
        do {
            int blockSize = bytesRemaining;
            // Blocks are capped at 0xff7 = 4087 bytes, so the 5-byte stored-block header plus the
            // data (4092 bytes) fits in the 4096-byte chunkBuffer.
            if (blockSize > 0xff7) {
                blockSize = 0xff7;
            }
            bytesRemaining -= blockSize;
            for (int i = 0; i < blockSize; i++) {
                // value stays 0 for filter bytes. Otherwise it takes the next index from the
                // record and advances imageIndex, which is what the method returns at the end.
                int value = 0;
                // Each row starts with a filter byte of 0.
                if (pixelsEmitted % (width + 1) != 0) {
                    // pixelsEmitted keeps counting across block splits, so rows may straddle two
                    // blocks. For width 3, positions 0, 4, 8 and so on are filter bytes, and
                    // positions 1 to 3 and 5 to 7 take pixels.
                    value = pngBuffer[imageIndex++];
                }
                pixelsEmitted++;
                // Pixel data starts at chunkBuffer[5], leaving room for the stored-block header
                // written after the loop.
                chunkBuffer[i + 5] = (byte) value;
                // The Adler sums need the unsigned value, so a byte read as -1 counts as 255.
                if (value < 0) {
                    value += 256;
                }
                s1 += value;   // Adler-32 accumulation
                s2 += s1;
                s1 %= 65521;
                s2 %= 65521;
            }
            // Stored-block header: byte 0 carries BFINAL, set only on the last block, with BTYPE
            // 00; then LEN little-endian and NLEN, its ones' complement. For 4087 the bytes are F7
            // 0F, then 08 F0.
            chunkBuffer[0] = bytesRemaining == 0 ? (byte) 1 : (byte) 0; // final stored block flag
            chunkBuffer[1] = (byte) (blockSize & 0xff);
            chunkBuffer[2] = (byte) ((blockSize >>> 8) & 0xff);
            // Subtraction binds tighter than & and >>>, so these two lines take the low and high
            // byte of 0xffff - blockSize.
            chunkBuffer[3] = (byte) (0xffff - blockSize & 0xff);
            chunkBuffer[4] = (byte) (0xffff - blockSize >>> 8 & 0xff);
            writePngChunk(idatType, blockSize + 5);
        } while (bytesRemaining > 0);

        // IDAT chunk end – Adler-32 checksum.
        putIntAt(0, (s2 << 16) + s1);
        // The Adler-32 of the raw scanline bytes closes the zlib stream. It is big-endian with s2
        // in the high half and goes out as a 4-byte IDAT chunk; IEND follows with no data.
        writePngChunk(idatType, 4);
        writePngChunk(iendType, 0);

        // decodeImage passes this length to Image.createImage so only the PNG bytes at the front
        // of pngBuffer are decoded.
        pngLength = pngPosition;
        // imageIndex now points just past the last pixel index read from the record.
        return imageIndex;
    }

    /**
     * Big-endian unsigned 16-bit read from pngBuffer. Both bytes are mapped from signed to 0..255
     * first, so 0x01 0xF4 gives 500.
     */
    private static int readUInt16(int offset) {
        int hi = pngBuffer[offset];
        int lo = pngBuffer[offset + 1];

        if (hi < 0) {
            hi += 256;
        }

        if (lo < 0) {
            lo += 256;
        }

        return (hi << 8) + lo;
    }

    /**
     * Resource "p" holds a count byte, then per row a length byte and length-1 big-endian shorts.
     * Entry 0 of each row is never read and stays 0. palettesLoaded stays false on failure, so the
     * next call tries again.
     */
    private static void loadPalettes() {
        // Lazy-load the palette table from resources.
        if (palettesLoaded) {
            return;
        }

        try {
            // Reading starts at byte 0 of "p". The resource goes through the single shared
            // resourceStream and is left open here, so this must not run in the middle of another
            // resource read.
            openResource("p", 0L);

            // The row count and the row lengths are stored as unsigned bytes. Adding 256 to
            // negative values allows up to 255 rows of up to 255 entries.
            int rowCount = resourceStream.readByte();
            if (rowCount < 0) {
                rowCount += 256;
            }

            palettes = new short[rowCount][];

            for (int i = 0; i < rowCount; i++) {
                int rowLength = resourceStream.readByte();
                if (rowLength < 0) {
                    rowLength += 256;
                }

                // The length byte includes the unused slot 0, so a length byte of 16 reads 15
                // shorts.
                palettes[i] = new short[rowLength];

                // First entry is skipped; remaining entries are 2-byte shorts.
                for (int j = 1; j < rowLength; j++) {
                    // readShort reads big-endian, matching the 5/6/5-bit colour values that
                    // encodePngImage unpacks.
                    palettes[i][j] = resourceStream.readShort();
                }
            }

            // The flag is set only after every row has been read. An exception skips this line, so
            // the table may be partly filled while still counting as not loaded.
            palettesLoaded = true;
        } catch (Exception e) {
        }
    }

    /**
     * Frees the palette table. The next loadImageGroup reads it again through loadPalettes.
     * startLevel calls this after it has loaded its image groups.
     */
    private static void unloadPalettes() {
        palettes = null;
        palettesLoaded = false;
    }

    /**
     * Decodes PNG bytes with the platform's Image.createImage, starting at offset for length
     * bytes.
     */
    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static int getImageHeight(int imageIndex) {
        return images[imageIndex].getHeight();
    }

    private static int getImageWidth(int imageIndex) {
        return images[imageIndex].getWidth();
    }

    /**
     * Decodes one image group from resource "g<groupIndex>" into consecutive image slots.
     * gameData[30+group] is the count and gameData[36+group] the first slot. The group counts as
     * loaded as soon as its first slot is non-null, so a group that failed partway is not retried
     * once its first image exists.
     */
    private static void loadImageGroup(int groupIndex) {
        short count = gameData[30 + groupIndex];
        int imageIndex = gameData[36 + groupIndex];
        // loadPalettes must run before openResource below: it uses the same single resourceStream
        // and would replace the group stream if it ran mid-read.
        loadPalettes();
        if (images[imageIndex] != null) {
            return;
        }
        try {
            // The group file is a sequence of raw image records. Each decodeImage reads the next
            // record from this same stream, so records must be consumed in slot order.
            openResource(new StringBuffer("g").append(groupIndex).toString(), 0L);
            for (int i = 0; i < count; i++) {
                // The call between images advances the clock and may redraw the loading notice,
                // keeping the screen alive during long loads. Its arguments are ignored.
                stepGame(2, imageIndex);
                decodeImage(imageIndex);
                imageIndex++;
            }
            closeResource();
        } catch (Exception e) {
        }
    }

    /**
     * Reads one raw image record, whose size in bytes is resourceOffsets[4+imageIndex], into the
     * tail of pngBuffer. It then encodes a PNG at the front of the buffer and decodes that into
     * images[imageIndex]. Any exception leaves the slot as it was.
     */
    private static void decodeImage(int imageIndex) {
        try {
            int size = resourceOffsets[4 + imageIndex];
            // The record sits at the very end of the buffer, so the PNG written from index 0
            // trails the read position. A 500-byte record is read starting at 16270 - 500 - 1 =
            // 15769.
            int offset = 16270 - size - 1;
            readFully(offset, size, pngBuffer);
            encodePngImage(offset);
            images[imageIndex] = createImage(pngBuffer, 0, pngLength);
        } catch (Exception e) {
        }
    }

    /**
     * Draws image imageIndex with its anchor point at (x, y). flags uses the Graphics anchor bits,
     * which getAlignX and getAlignY turn into a top-left offset. Transforms 1, 3, 6 and 7 only
     * swap the width and height used for that offset; the image is drawn at the computed corner as
     * stored. For example, a 40x20 sprite drawn at (0, 220) with flags 36 has its top-left corner
     * at (0, 200).
     */
    private static void drawSprite(int imageIndex, int x, int y, int flags, int transform) {
        int w = getImageWidth(imageIndex);
        int h = getImageHeight(imageIndex);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            // Rotated variants have swapped dimensions.
            int swap = w;
            w = h;
            h = swap;
        }

        int drawX = x - getAlignX(flags, w);
        int drawY = y - getAlignY(flags, h);

        currentGraphics.drawImage(images[imageIndex], drawX, drawY, 0);
    }

    /**
     * Maps the option volume 0..64 onto the VolumeControl scale. volume*100>>6 turns 64 into 100,
     * the *256>>8 step leaves a non-negative value unchanged, and the clamp caps the result at 99.
     * Volume 32 gives level 50.
     */
    private static void setVolume(int volume) {
        if (players != null) {
            int level = (volume * 100 >> 6) * 256 >> 8;

            if (level > 99) {
                level = 99;
            } else if (level < 0) {
                level = 0;
            }

            // Covers all nine player slots; slots that loadSoundGroup never filled are null and
            // skipped.
            for (int i = 0; i < 9; i++) {
                if (players[i] != null) {
                    volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
                    volumeControl.setLevel(level);
                }
            }
        }
    }

    /**
     * Creates the empty nine-slot player and tone-control tables and clears the two group-loaded
     * flags. The listener ignores all events. soundReady gates stopAllSounds and loadSoundGroup,
     * so nothing touches players before this runs.
     */
    private static void initSounds() {
        soundLoaded = new boolean[2];
        playerListener = new PlayerListener() {
            public final void playerUpdate(Player player, String event, Object data) {
            }
        };
        players = new Player[9];
        toneControls = new ToneControl[9];

        for (int i = 0; i < 2; i++) {
            soundLoaded[i] = false;
        }

        soundReady = true;
    }

    /**
     * Loads the sounds of one group from resource "s". gameData[44+g] is the first sound index,
     * gameData[42+g] the count, and resourceOffsets[90+first] the byte offset of the first sound.
     * Sounds are stored back to back with sizes in resourceOffsets[100+i]. soundTypes[i] decides
     * how each one is loaded, and gameData[46+i] names its player slot.
     */
    private static void loadSoundGroup(int groupIndex) {
        if (!soundReady) {
            initSounds();
        }

        if (soundLoaded[groupIndex]) {
            return;
        }

        short first = gameData[44 + groupIndex];
        short count = gameData[42 + groupIndex];
        int offset = resourceOffsets[90 + first];

        try {
            openResource("s", offset);

            for (int i = first; i < first + count; i++) {
                byte type = soundTypes[i];
                int size = resourceOffsets[100 + i];

                // Type 1 becomes a MIDI player built from the bytes and prefetched, so playSound
                // only has to start it.
                if (type == 1) {
                    // MIDI sound
                    short playerIndex = gameData[46 + i];
                    byte[] bytes = new byte[size];
                    readFully(0, size, bytes);
                    players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(bytes, 0, size), "audio/midi");
                    players[playerIndex].prefetch();
                    players[playerIndex].addPlayerListener(playerListener);

                    continue;
                }

                // Type 11 becomes a tone player. MMAPI allows ToneControl.setSequence only after
                // realize and before prefetch, which is why the player is realized first.
                if (type == 11) {
                    // Tone sequence
                    short playerIndex = gameData[46 + i];
                    byte[] bytes = new byte[size];
                    readFully(0, size, bytes);
                    players[playerIndex] = Manager.createPlayer("device://tone");
                    players[playerIndex].realize();
                    toneControls[playerIndex] = (ToneControl) players[playerIndex].getControl("ToneControl");
                    toneControls[playerIndex].setSequence(bytes);

                    continue;
                }
                // Sounds of any other type are skipped byte for byte, keeping the stream aligned
                // with the next sound.
                skipBytes(size);
            }

            // The group is marked loaded only after every sound in it loaded. The saved volume is
            // then applied to the new players as well.
            soundLoaded[groupIndex] = true;
            setVolume(options[2]);
        } catch (Exception e) {
        }
    }

    /**
     * Returns without work until initSounds has run, since soundLoaded is still null before then.
     */
    private static void stopGroupIfReady(int groupIndex) {
        if (!soundReady) {
            return;
        }
        stopSoundGroup(groupIndex);
    }

    /**
     * A loop count of 1 keeps the player's default single play. 0 means endless and maps to -1,
     * the MMAPI value for looping forever. Other counts pass through unchanged.
     */
    private static void startPlayer(int playerIndex, int loops) {
        try {
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }
                players[playerIndex].setLoopCount(loops);
            }
            players[playerIndex].start();
        } catch (Exception e) {
        }
    }

    /**
     * Starts a tone player without setting a loop count, so it plays once.
     */
    private static void restartPlayer(int playerIndex) {
        try {
            players[playerIndex].start();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when sound option 0 is off or the sound's type is 0. Otherwise it stops every
     * loaded sound first, so only one plays at a time. Types 1 and 13 then start through
     * startPlayer with the loop count, and type 11 restarts once.
     */
    private static void playSound(int soundIndex, int loops) {
        byte soundType = soundTypes[soundIndex];

        if (options[0] == 0 || soundType == 0) {
            return;
        }

        stopAllSounds();

        if (soundType == 1 || soundType == 13) {
            startPlayer(gameData[46 + soundIndex], loops);
        }

        if (soundType == 11) {
            restartPlayer(gameData[46 + soundIndex]);
        }
    }

    /**
     * Stops the player of sound soundIndex for types 1 and 11. Any exception thrown by stop is
     * ignored.
     */
    private static void stopPlayer(int soundIndex) {
        short playerIndex = gameData[46 + soundIndex];
        byte soundType = soundTypes[soundIndex];

        if (soundType == 1) {
            try {
                players[playerIndex].stop();
            } catch (Exception e) {
            }
        }

        if (soundType == 11) {
            try {
                players[playerIndex].stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Walks the same first/count range as loadSoundGroup. Groups that never loaded are skipped
     * because their slots may be empty.
     */
    private static void stopSoundGroup(int groupIndex) {
        if (soundLoaded[groupIndex]) {
            short first = gameData[44 + groupIndex];
            short count = gameData[42 + groupIndex];

            for (int i = first; i < first + count; i++) {
                stopPlayer(i);
            }
        }
    }

    /**
     * Does nothing before initSounds; after that it stops both groups.
     */
    private static void stopAllSounds() {
        if (soundReady) {
            for (int i = 0; i < 2; i++) {
                stopSoundGroup(i);
            }
        }
    }

    private static int getAlignX(int align, int size) {
        // Converts horizontal alignment flags (left/center/right) into a pixel offset.
        if ((align & Graphics.HCENTER) != 0) {
            // A 40-px sprite moves left by 20.
            return size >> 1;
        }

        // RIGHT anchors the right edge, so the full width is subtracted: a 40-px sprite anchored
        // at x 176 starts at 136.
        if ((align & Graphics.RIGHT) != 0) {
            return size;
        }

        return 0;
    }

    /**
     * Vertical counterpart: anything but VCENTER and BOTTOM anchors the top edge. Together, flags
     * 36 mean bottom-left, 17 top-centre and 3 centred.
     */
    private static int getAlignY(int align, int size) {
        // VCENTER subtracts half the height, rounded down, so a height of 11 moves the sprite up
        // 5.
        if ((align & Graphics.VCENTER) != 0) {
            return size >> 1;
        }

        if ((align & Graphics.BOTTOM) != 0) {
            return size;
        }

        return 0;
    }

    private static void drawText(int fontId, String text, int x, int y, int anchor) {
        // Draw text with optional outline or shadow depending on font flags.
        setFontOn(currentGraphics, fontId & 0x7f);
        // The colour is saved because the shadow and outline passes overwrite it with
        // outlineColor.
        int color = currentGraphics.getColor();

        // Outline and shadow copies are drawn in outlineColor; the caller's colour is restored
        // for the main text. Bit 0x200 adds a one-pixel shadow below-left and bit 0x400 a four-way
        // outline, so 1024 is font 0 outlined and 1025 is font 1 outlined.
        currentGraphics.setColor(outlineColor);

        if ((fontId & 0x200) != 0) {
            currentGraphics.drawString(text, x - 1, y + 1, anchor);
        }

        if ((fontId & 0x400) != 0) {
            currentGraphics.drawString(text, x - 1, y, anchor);
            currentGraphics.drawString(text, x, y - 1, anchor);
            currentGraphics.drawString(text, x + 1, y, anchor);
            currentGraphics.drawString(text, x, y + 1, anchor);
        }

        currentGraphics.setColor(color);
        // The main text is drawn last so it sits on top of its shadow or outline copies.
        currentGraphics.drawString(text, x, y, anchor);
    }

    /**
     * Measures with the same font that drawText would use for fontId. Ids that are not 0, 1, 2 or
     * 16 after the 0x7f mask make getFont return null.
     */
    private static int textWidth(int fontId, String text) {
        return getFont(fontId).stringWidth(text);
    }

    /**
     * Maps a masked font id to one of the four static fonts; any other id returns null.
     */
    private static Font getFont(int fontId) {
        switch (fontId & 0x7f) {
            case 0:
                return fontSmall;

            case 1:
                return fontBold;

            case 2:
                return fontLarge;

            case 16:
                return fontTiny;
        }

        return null;
    }

    /**
     * Skips Graphics.setFont when the same Graphics already received the same font id in this
     * frame. paint resets lastFontKey to -1 and frameCounter changes on every updateTiming, so a
     * cached font lasts at most one frame.
     */
    private static void setFontOn(Graphics graphics, int key) {
        int fontId = key & 0x7f;

        if (lastGraphics == graphics && lastFontFrame == frameCounter && lastFontKey == fontId) {
            return;
        }

        lastGraphics = graphics;
        lastFontFrame = frameCounter;
        lastFontKey = fontId;

        graphics.setFont(getFont(lastFontKey));
    }

    /**
     * Returns -1 for unknown ids. layoutText divides by this height and the layout code subtracts
     * it, so they depend on a known id.
     */
    private static int getFontHeight(int fontId) {
        switch (fontId & 0x7f) {
            case 0:
                return fontSmall.getHeight();

            case 1:
                return fontBold.getHeight();

            case 2:
                return fontLarge.getHeight();

            case 16:
                return fontTiny.getHeight();
        }

        return -1;
    }

    /**
     * Stores the clip so applyClip can restore it. drawGame narrows the clip to the 190-px play
     * area and then widens it back to the full screen.
     */
    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * startTime anchors every later time: frameTime and rawTime are int milliseconds since this
     * call, so they stay accurate for about 24 days before wrapping.
     */
    private static void initTiming() {
        startTime = (int) System.currentTimeMillis();
        frameTime = 0;
        rawTime = 0;
        prevRawTime = 0;
        resetTiming();
    }

    /**
     * Restarts frame counting and the race clock without moving startTime. run calls this on
     * entering and leaving a race, so raceClock starts at 0 for each new game. Clearing the four
     * samples makes updateTiming rebuild its average from scratch.
     */
    private static void resetTiming() {
        frameCounter = 0;
        sampleCount = 0;
        frameDelta = 0;
        raceClock = 0;
        inCutscene = false;
        frameTime = (int) System.currentTimeMillis() - startTime;

        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }

        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTiming() {
        // Update current frame timing and smooth average frame time.
        frameCounter++;
        // prevRawTime takes the previous smoothed frameTime, not the last raw reading, so rawDelta
        // is how far the real clock has moved from the smoothed one.
        prevRawTime = frameTime;
        rawTime = (int) System.currentTimeMillis() - startTime;
        int rawDelta = rawTime - prevRawTime;

        // frameTimes is a sliding window of the last four raw timestamps, oldest first;
        // sampleCount stops growing at 4.
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }

        frameTimes[3] = rawTime;

        if (sampleCount < 4) {
            sampleCount++;
        }

        // Averages the frame length over the window. With samples 100, 130, 160 and 190 and
        // sampleCount 4, (190 - 100) / 4 = 22. With only one sample, frameTimes[3] is the current
        // time, so the average is 0.
        averageFrame = (rawTime - frameTimes[4 - sampleCount]) / sampleCount;
        frameDelta = frameTime;
        // frameTime advances by the average, then closes a quarter of the remaining gap to the raw
        // time; >> binds looser than -, so this is (rawTime - frameTime) >> 2. At 1000 after the
        // average with rawTime 1040, it becomes 1010.
        frameTime += averageFrame;
        frameTime += rawTime - frameTime >> 2;
        // frameDelta ends up as how far the smoothed clock moved this frame.
        frameDelta = frameTime - frameDelta;

        // A raw jump of more than one second in either direction is replaced by a nominal 10 ms
        // step, so timers do not leap.
        if (rawDelta < -1000 || rawDelta > 1000) {
            frameDelta = 10;
        }

        // Negative steps are dropped, so raceClock never runs backwards.
        if (frameDelta < 0) {
            frameDelta = 0;
        }

        // raceClock is the clock that the countdown, crash and effect timers read. It
        // stands still outside the game, during cutscenes and during paged messages.
        if (inGame && !inCutscene) {
            // Only race time advances raceClock, which is why countdowns, crashes and effects
            // freeze while a paged message is open.
            raceClock += frameDelta;
        }

        // blinkOn flips about every 300 ms of smoothed time. The menu code resets lastBlinkTime so
        // a newly selected item shows lit at once.
        if (frameTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = frameTime;
        }
    }

    private static void loadOptions() {
        // Load options record from RMS; fall back to defaults if missing.
        options = readRecord("ropt");

        // A stored record that is not exactly 18 bytes long is replaced by defaults: sound and
        // vibration on, volume 0, and every other option 0.
        if (options == null || options.length != 18) {
            options = new byte[18];

            for (int i = 0; i < 18; i++) {
                options[i] = 0;
            }

            options[0] = 1;
            options[1] = 1;
            options[2] = 0;
        }

        // The stored volume is set aside in savedVolume and options[2] starts at 0. Menu action 9
        // restores it (as 64 if it was 0) and turns sound on.
        savedVolume = options[2];
        options[2] = 0;
    }

    /**
     * Writes all 18 option bytes, including the current options[2], to record store "ropt".
     */
    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    /**
     * Reads resource "i" in order: 10 sound-type bytes, 228 big-endian shorts into gameData and
     * 110 ints into resourceOffsets. gameData holds menus, key lists, group counts and slot
     * numbers at fixed offsets. resourceOffsets holds string offsets, image record sizes, and
     * sound offsets and sizes.
     */
    private static void loadLevelTables() {
        try {
            openResource("i", 0L);

            soundTypes = new byte[10];
            readFully(0, 10, soundTypes);

            gameData = new short[228];
            for (int i = 0; i < 228; i++) {
                gameData[i] = resourceStream.readShort();
            }

            resourceOffsets = new int[110];
            for (int i = 0; i < 110; i++) {
                resourceOffsets[i] = resourceStream.readInt();
            }

            closeResource();
        } catch (IOException e) {
        }
    }

    /**
     * The loading notice takes precedence, then the menus while no race is showing, else the race
     * screens.
     */
    private static void renderFrame() {
        if (loadingNotice) {
            drawNotice();
            return;
        }
        if (!inGame) {
            drawMenus();
            return;
        }
        drawGame();
    }

    /**
     * Called from inside loading loops on the game thread (openResource, loadImageGroup). Once
     * initialized is set, it keeps the clock and the loading notice moving. Both arguments are
     * ignored.
     */
    private static void stepGame(int unusedA, int unusedB) {
        if (!initialized) {
            return;
        }

        updateTiming();
        updateLoadingScreen();
    }

    /**
     * On losing the display while the title shows without a dialog, this queues a synthetic press
     * of code gameData[4] - 50; keyPressed adds the 50 back. Sound then stops and a running race
     * drops to the menus. hidden makes run() sleep instead of updating.
     */
    public final void hideNotify() {
        if (titleScreen && !textDialogOpen) {
            instance.keyPressed(gameData[4] - 50);
        }
        stopAllSounds();
        if (inGame) {
            pauseGame();
        }
        hidden = true;
    }

    /**
     * Clears key state left over from while hidden and forces a redraw. The title screen gets the
     * same synthetic key press as on hide.
     */
    public final void showNotify() {
        resetKeys();
        needRedraw = true;
        if (titleScreen && !textDialogOpen) {
            instance.keyPressed(gameData[4] - 50);
        }
        hidden = false;
    }

    /**
     * Returns record 1 of the store, or null when the store does not exist (openRecordStore with
     * false throws) or the read fails. Closing runs in a separate try, so a failed read still
     * closes the store.
     */
    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Keeps a single record per store: addRecord on the first write, then setRecord on record 1
     * afterwards. Returns false if opening or writing threw; errors while closing are ignored.
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;

        try {
            store = RecordStore.openRecordStore(name, true);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);

            byte[] bytes = stream.toByteArray();

            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return ok;
    }

    /**
     * Setting resourceStream to null after closing lets openResource and closeResource be called
     * repeatedly.
     */
    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
    }

    /**
     * Opens jar entry "/name" as the single shared resourceStream, closing any previous one, then
     * skips skip bytes. Only one resource is read at a time, and every load path reopens its
     * stream here. If an exception occurs after the close, resourceStream is left null.
     */
    private static void openResource(String name, long skip) {
        try {
            stepGame(4, (int) skip);
            closeResource();

            DataInputStream inputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));

            // InputStream.skip may skip fewer bytes than requested, so the loop repeats until the
            // whole offset is consumed.
            for (; skip > 0L; skip -= inputStream.skip(skip)) {
            }

            resourceStream = inputStream;
        } catch (Exception e) {
        }
    }

    /**
     * Reads exactly length bytes into buffer starting at offset, looping because a single read may
     * return fewer.
     */
    private static void readFully(int offset, int length, byte[] buffer)
            throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }

    /**
     * Skips count bytes of resourceStream, looping for the same reason as readFully.
     */
    private static void skipBytes(long count)
            throws IOException {
        for (; count > 0L; count -= resourceStream.skip(count)) {
        }
    }

    /**
     * Reads size bytes at offset skip of resource "b<blockId>". buffer is reused when it is large
     * enough; otherwise a new array is allocated. The array is returned even if reading failed,
     * holding zeros or earlier contents.
     */
    private static byte[] loadByteBlock(int blockId, int skip, int size, byte[] buffer) {
        if (buffer == null || buffer.length < size) {
            buffer = new byte[size];
        }
        try {
            openResource(new StringBuffer("b").append(blockId).toString(), skip);
            readFully(0, size, buffer);
            closeResource();
        } catch (IOException e) {
        }
        return buffer;
    }

    /**
     * Like loadByteBlock, but size counts bytes and the result holds size / 2 big-endian shorts: a
     * size of 20 yields 10 shorts.
     */
    private static short[] loadShortBlock(int blockId, int skip, int size, short[] buffer) {
        if (buffer == null || buffer.length < size >> 1) {
            buffer = new short[size >> 1];
        }
        try {
            openResource(new StringBuffer("b").append(blockId).toString(), skip);
            for (int i = 0; i < size >> 1; i++) {
                buffer[i] = resourceStream.readShort();
            }
            closeResource();
            return buffer;
        } catch (Exception e) {
        }
        return buffer;
    }

    private static void vibrate(int duration) {
        // Vibrate if enabled in options.
        if (options[1] == 0) {
            return;
        }

        try {
            // Stops any running vibration, then starts one at intensity 50 for duration
            // milliseconds. Device exceptions are ignored.
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, duration);
        } catch (Exception e) {
        }
    }

    private static void loadStrings(int group) {
        // Load a group of strings from resource "l".
        if (strings[gameData[25 + group]] != null) {
            return;
        }

        try {
            // Group g is strings[gameData[25+g]] up to, but not including, gameData[26+g],
            // starting at byte resourceOffsets[g] of "l". Strings are read as readUTF entries. A
            // group counts as loaded once its first string is set.
            openResource("l", resourceOffsets[group]);

            for (int i = gameData[25 + group]; i < gameData[25 + (group + 1)]; i++) {
                strings[i] = resourceStream.readUTF();
            }

            closeResource();
        } catch (Exception e) {
        }
    }

    private static String replacePlaceholder(String text, String value, int index) {
        // Replace the placeholder %index with the given value.
        int pos;

        // Only the first occurrence is replaced, and the replaced span is always two characters (%
        // and one digit). "Lap %1" with value "3" gives "Lap 3".
        if ((pos = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
            return text;
        }

        return new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + 2, text.length())).toString();
    }

    /**
     * values[0] fills %1, values[1] fills %2 and so on, each replacing the first occurrence of its
     * placeholder.
     */
    private static String replaceAllPlaceholders(String text, String[] values) {
        for (int i = 0; i < values.length; i++) {
            text = replacePlaceholder(text, values[i], i + 1);
        }

        return text;
    }

    /**
     * Drops queued events and marks every key as released.
     */
    private static void resetKeys() {
        keyQueueSize = 0;
        for (int i = 0; i < 110; i++) {
            keyDown[i] = false;
        }
    }

    /**
     * Synchronized on the instance, like the queue compaction in processKeys, so events appended
     * here are not lost. It first records the input time and wakes a run loop that may be waiting
     * on lock in the idle menu. Codes are stored offset by 50, so raw codes -50..59 map to 0..109,
     * the size of keyDown.
     */
    public final synchronized void keyPressed(int keyCode) {
        lastInputTime = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }
        // Non-short-circuit | evaluates both comparisons; the result is the same as with ||.
        if ((keyCode + 50 >= 110) | (keyCode < -50)) {
            return;
        }

        inputPending = true;

        // The queue holds 20 entries. Once 19 are pending it is cleared, together with all held
        // keys, instead of growing further.
        if (keyQueueSize >= 19) {
            resetKeys();
        }

        keyCode += 50;
        keyQueue[keyQueueSize] = keyCode;
        keyPressedFlags[keyQueueSize] = true;
        keyQueueSize++;
    }

    /**
     * Queues a release the same way keyPressed queues a press, with the pressed flag false.
     * Releases neither wake the idle wait nor update lastInputTime.
     */
    public final synchronized void keyReleased(int keyCode) {
        if ((keyCode + 50 >= 110) | (keyCode < -50)) {
            return;
        }

        inputPending = true;
        if (keyQueueSize >= 19) {
            resetKeys();
        }

        keyCode += 50;
        keyQueue[keyQueueSize] = keyCode;
        keyPressedFlags[keyQueueSize] = false;
        keyQueueSize++;
    }

    /**
     * Runs on the game thread. Replays queued events in order: a press sets keyDown and goes to
     * the menu or race handler, and a release clears keyDown. Releases are never passed to a
     * handler.
     */
    private static void processKeys() {
        int i = 0;
        for (; i < keyQueueSize; i++) {
            int key = keyQueue[i];

            if (keyPressedFlags[i]) {
                keyDown[key] = true;

                if (!inGame) {
                    handleMenuKeys(key);
                } else {
                    handleGameKeys(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }

        // The four direction slots are then overwritten from GameCanvas polling.
        int keyStates = instance.getKeyStates();
        // These four slots are taken straight from polling, so whatever the queue left there is
        // overwritten.
        keyDown[46] = (keyStates & RIGHT_PRESSED) != 0;
        keyDown[47] = (keyStates & LEFT_PRESSED) != 0;
        keyDown[49] = (keyStates & UP_PRESSED) != 0;
        keyDown[48] = (keyStates & DOWN_PRESSED) != 0;
        // Events queued after the loop's last check stay for the next call; keyPressed and
        // keyReleased append under the same lock.
        synchronized (instance) {
            // i is the number of events handled. Only events added since then are kept, moved to
            // the front of both arrays.
            keyQueueSize = keyQueueSize > i ? keyQueueSize - i : 0;
            System.arraycopy(keyQueue, i, keyQueue, 0, keyQueueSize);
            System.arraycopy(keyPressedFlags, i, keyPressedFlags, 0, keyQueueSize);
        }
    }

    private static boolean isKeyHeld(int keyCode) {
        // Values of 65536 and above encode a count and an index into a key list.
        if (keyCode < 65536) {
            // Plain codes are looked up directly as offset codes.
            return keyDown[keyCode];
        }

        // For 196612 (3 << 16 | 4), this checks keyDown for the three codes stored at gameData[4],
        // gameData[5] and gameData[6].
        for (int i = 0; i < keyCode >> 16; i++) {
            if (keyDown[gameData[(keyCode & 0xffff) + i]]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same encoding as isKeyHeld but compares a single event code. For example, 131072 (2
     * << 16) matches a code equal to gameData[0] or gameData[1].
     */
    private static boolean keyMatches(int keyCode, int expected) {
        if (expected < 65536) {
            return keyCode == expected;
        }

        for (int i = 0; i < expected >> 16; i++) {
            if (gameData[(expected & 0xffff) + i] == keyCode) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the 176x220 back buffer on first use, then requests a paint and blocks in
     * serviceRepaints until it has run. frameReady goes false here, and paint sets it true once
     * the frame is drawn.
     */
    private void requestRedraw() {
        if (backBuffer == null || backGraphics == null) {
            backBuffer = Image.createImage(176, 220);
            backGraphics = backBuffer.getGraphics();
        }

        frameReady = false;
        repaintRequested = true;
        // paint draws only while repaintRequested is set, so paints not asked for here return
        // without drawing.
        repaint();
        serviceRepaints();
    }

    /**
     * Renders the whole frame into the back buffer with currentGraphics pointing at it, then
     * copies the buffer to the screen in one drawImage. lastFontKey is reset so setFontOn applies
     * the font again during this paint.
     */
    public final void paint(Graphics g) {
        lastFontKey = -1;

        if (!repaintRequested) {
            return;
        }

        repaintRequested = false;
        DirectUtils.getDirectGraphics(backGraphics);
        currentGraphics = backGraphics;
        renderFrame();
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        frameReady = true;
    }

    /**
     * Shows the loading notice during long loads, since loadingNotice makes renderFrame draw it.
     * Returns at once when a frame is already pending, so nested calls never wait on each other.
     */
    private static void waitForFrame() {
        // frameReady is false while a redraw is already in flight, and returning here avoids
        // waiting on that redraw.
        if (!frameReady) {
            return;
        }

        needRedraw = false;
        loadingNotice = true;
        // requestRedraw normally returns only after paint ran, so the yield loop usually ends at
        // once; it covers the case where the frame has not finished yet.
        instance.requestRedraw();

        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!frameReady);

        // Cleared so that the next regular frame draws the real screen again.
        loadingNotice = false;
    }

    /**
     * One-time setup called from run(). It starts the timing, loads options and string group 1,
     * then sets initialized so stepGame shows progress during the image, sound and race-data loads
     * that follow. timeZoneOffset -1 means not yet computed; addHighScore fills it in.
     */
    private static void initGame() {
        if (initialized) {
            return;
        }

        initTiming();
        loadOptions();
        timeZoneOffset = -1;
        loadStrings(1);
        // Set before the heavy loads because stepGame returns early until this flag is true.
        initialized = true;
        loadImageGroup(1);
        loadSoundGroup(0);
        initMenuState();
        initRaceData();
    }

    /**
     * Game thread body. After loading tables it loops until stopGame clears gameThread. Each pass
     * updates timing, drains keys and steps the race or the menus, then either renders and waits
     * for the frame or just yields. While hidden it sleeps 100 ms per pass instead. The frequent
     * gameThread checks let the thread end soon after stopGame.
     */
    public final void run() {
        initialized = false;
        recordSlot = -1;
        // frameReady starts true so the first waitForFrame called during loading goes ahead and
        // draws.
        frameReady = true;
        loadLevelTables();
        initGame();
        gameStarted = false;
        inGame = false;
        loadingNotice = false;
        needRedraw = false;
        hidden = false;
        refreshMenu();
        resetKeys();

        mainLoop:
        while (true) {
            if (gameThread == null) {
                return;
            }

            idleWait = false;

            do {
                if (!hidden) {
                    updateTiming();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }

                    if (inGame) {
                        // false from updateGameState returns to the menus; false from updateMenus
                        // enters the game.
                        if (!updateGameState()) {
                            if (gameThread == null) {
                                return;
                            }

                            // Leaving a race stops race sounds, resets the clock and rebuilds the
                            // menus from the main menu.
                            stopRaceSounds();
                            resetTiming();
                            gameStarted = false;
                            inGame = false;
                            needRedraw = false;
                            refreshMenu();
                            resetKeys();
                        }
                    } else if (!updateMenus()) {
                        if (gameThread == null) {
                            return;
                        }

                        needRedraw = false;
                        inGame = true;
                        // The first entry starts a level. A later entry resumes a paused race and
                        // lays out any stored dialog text again, because the menus reused the
                        // shared line buffers in the meantime.
                        if (!gameStarted) {
                            clearText();
                            resetTiming();
                            gameStarted = true;
                            startLevel();
                        } else if (textBody != null) {
                            layoutText(textFontId, textBody, textAreaWidth, textAreaHeight, false);
                        }

                        resetKeys();
                    }

                    if (gameThread == null) {
                        return;
                    }

                    // After requesting a frame it keeps yielding until paint has finished, and it
                    // repeats the wait while keys keep arriving.
                    if (needRedraw) {
                        instance.requestRedraw();

                        do {
                            inputPending = false;

                            try {
                                Thread.yield();
                            } catch (Exception e) {
                            }
                        } while (!frameReady || inputPending);

                        needRedraw = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }

                        try {
                            Thread.yield();
                        } catch (Exception e) {
                        }
                    }

                    // Sleep while idle in the menus until a key arrives.
                    if (!inGame & idleWait & (lastInputTime + 10000 < (int) System.currentTimeMillis())) {
                        // Reached only after drawMenus set idleWait and no key came for 10 s.
                        // keyPressed's notifyAll or the 10 s timeout ends the wait; an interrupt
                        // counts as fresh input.
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception e) {
                                lastInputTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    // Restarts the outer loop, which resets idleWait. Only while hidden does
                    // control reach the sleep below.
                    continue mainLoop;
                }

                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } while (gameThread != null);

            return;
        }
    }

    /**
     * Clearing gameThread makes run() return at its next check. Sound stops and options are saved
     * right away on the caller's thread.
     */
    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    /**
     * Calls quit on the host midlet; menu action 5 uses this.
     */
    private static void notifyHost() {
        host.quit();
    }

    /**
     * Drops back to the menus without clearing gameStarted, so refreshMenu shows the in-game menu
     * and run resumes the same race once updateMenus returns false.
     */
    private static void pauseGame() {
        stopAllSounds();
        inGame = false;
        refreshMenu();
    }

    /**
     * Menu items are four shorts at gameData[128 + 4*index]: type, value, flag and label string.
     * This sets the type and value; item 17 uses gameData[196] and gameData[197].
     */
    private static void setMenuItem(int index, int type, int value) {
        gameData[128 + index * 4] = (short) type;
        gameData[128 + (index * 4 + 1)] = (short) value;
    }

    /**
     * Starts on the title screen with no menu title, no pending menus and no open dialog.
     */
    private static void initMenuState() {
        titleScreen = true;
        titleShown = false;
        gameReset = false;
        menuTitleId = -1;
        pendingMenu = -1;
        pendingGameMenu = -1;
        textDialogOpen = false;
    }

    /**
     * Kept until the next refreshMenu outside a race, which pushes it on top of menu 0.
     */
    private static void setPendingMenu(int menuId) {
        pendingMenu = menuId;
    }

    private static void refreshMenu() {
        // Build up the in-game menu or title menu depending on state.
        if (titleScreen) {
            // Sound is off on the title until the confirmation for item 9 is answered.
            // checkConfirmed opens that dialog, and accepting it replays item 9.
            loadImageGroup(3);
            loadStrings(2);
            options[0] = 0;
            checkConfirmed(9);

            return;
        }

        // Rows that fit between the 57-px top area and the soft-key line. Both ids resolve to
        // fontSmall after the 0x7f mask, so with a 14-px font this is (219 - 14 - 57) / 14 = 10
        // rows.
        visibleRows = (219 - getFontHeight(0) - 57) / getFontHeight(1024);
        menuLocked = false;
        // menuDepth -1 empties the menu stack, so the pushes below start at depth 0.
        resetSelection();
        // In a paused race, the in-game menu 2, or a menu requested through pendingGameMenu,
        // replaces the main menu.
        if (gameStarted) {
            if (pendingGameMenu != -1) {
                pushMenu(pendingGameMenu);
                pendingGameMenu = -1;
            } else {
                pushMenu(2);
            }

            stopAllSounds();

            return;
        }

        loadImageGroup(0);
        loadStrings(0);

        // gameReset is set only here and cleared only by initMenuState, so the reset runs on the
        // first visit to the main menu.
        if (!gameReset) {
            resetGame();
            gameReset = true;
        }

        pushMenu(0);

        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void clearText() {
        currentText = null;
    }

    /**
     * Returns true to stay in the menus and false to enter or resume the race, which only happens
     * once an action sets menuLocked. On the title it sets up the intro once, unless the
     * confirmation dialog is showing. In list menus it keeps the selection within the visible
     * rows.
     */
    private static boolean updateMenus() {
        if (titleScreen) {
            if (!titleShown && !textDialogOpen) {
                initIntro();
                titleShown = true;
            }

            needRedraw = true;

            return true;
        }
        if (menuLocked) {
            return false;
        }

        // Scrolls so that selectedIndex falls within scrollOffset .. scrollOffset + visibleRows -
        // 1. With 10 rows and index 12, the offset becomes 3.
        while (scrollOffset > selectedIndex) {
            scrollOffset--;
        }

        while (scrollOffset + visibleRows <= selectedIndex) {
            scrollOffset++;
        }

        if (menuType == 0) {
            getFontHeight(1024);
        }

        needRedraw = true;

        return true;
    }

    private static boolean checkConfirmed(int itemId) {
        // Items that need confirmation first open a text dialog.
        short confirm = gameData[128 + (itemId * 4 + 1)];

        // For type 2 and type 3 items, the value short doubles as the confirm flag, with 1 meaning
        // ask first. While the dialog is open this returns true.
        if (!textDialogOpen && confirm == 1) {
            textDialogOpen = true;
            confirmItemId = itemId;
            currentText = getConfirmText(itemId);

            if (currentText == null) {
                // Without special text, strings[30] gets the item's label (its fourth short) in
                // place of %1.
                currentText = replacePlaceholder(strings[30], strings[gameData[128 + (itemId * 4 + 3)]], 1);
            }

            // Dialog text is laid out for the same area as the menus; dialogPage is the page
            // shown.
            layoutText(1024, currentText, 166, 219 - getFontHeight(0) - 57, false);
            // Opens on the first page.
            dialogPage = 0;

            // false tells the caller not to act yet.
            return false;
        }

        return true;
    }

    /**
     * Performs item itemIndex for action 1 (select), 2 (increase) or 3 (decrease). Type 1 opens
     * submenu value, 4 toggles option value, 5 adjusts the volume, 2 runs a menu action and 3 a
     * game action. Types 2 and 3 are keyed by the item index itself and pass through
     * checkConfirmed.
     */
    private static void handleMenuItem(int itemIndex, int action) {
        short type = gameData[128 + itemIndex * 4];
        short value = gameData[128 + (itemIndex * 4 + 1)];

        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // Options are 0/1 bytes, so 1 - v flips them. They are saved at once so the choice
            // survives an exit.
            options[value] = (byte) (1 - options[value]);
            saveOptions();
            // Turning sound (option 0) off stops anything playing; turning vibration (option 1) on
            // gives a 300 ms sample.
            if (value == 0) {
                stopAllSounds();
            }
            if (value == 1 && options[1] != 0) {
                vibrate(300);
            }
        }
        if (type == 5) {
            if (action == 1) {
                // Select toggles through the special delta 100; increase and decrease step by 8
                // inside adjustSound.
                adjustSound(value, 100);
            }
            if (action == 2) {
                adjustSound(value, 1);
            }
            if (action == 3) {
                adjustSound(value, -1);
            }
            if (value == 0 && options[value] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        if (type == 2 && action == 1 && checkConfirmed(itemIndex)) {
            runMenuAction(itemIndex);
        }
        if (type == 3 && action == 1 && checkConfirmed(itemIndex)) {
            handleAction(itemIndex);
        }
    }

    /**
     * Handles type-2 items by item index: 11 locks the menus so the race starts, 5 quits through
     * the host, 13 goes back, 14 accepts and 15 cancels a dialog, 7 resets scores, and 9 turns
     * sound on.
     */
    private static void runMenuAction(int action) {
        // menuLocked makes updateMenus return false, which resumes the game.
        if (action == 11) {
            menuLocked = true;
        }

        if (action == 5) {
            notifyHost();
        }

        if (action == 13) {
            popMenu();
        }

        // Replays the confirmed item while textDialogOpen is still true, so checkConfirmed lets it
        // through; only then is the dialog closed.
        if (action == 14) {
            handleMenuItem(confirmItemId, 1);
            textDialogOpen = false;
        }

        if (action == 15) {
            textDialogOpen = false;
        }

        if (action == 7) {
            // Rebuilds the score table and clears the three per-cup best points.
            resetScores();
            clearBestScores();
        }

        if (action == 9) {
            // Restores the volume set aside by loadOptions, using 64 when it was 0 so enabling
            // sound is audible.
            options[2] = savedVolume;

            if (options[2] == 0) {
                options[2] = 64;
            }

            options[0] = 1;
            setVolume(options[2]);
        }
    }

    private static void handleMenuKeys(int keyCode) {
        // Handle key input when in the menus or a dialog.
        if (textDialogOpen) {
            // In a dialog, the three-code list at gameData[4] accepts via item 14 and code 43
            // cancels via item 15. The two-code lists at gameData[0] and gameData[2] page
            // backwards and forwards.
            if (keyMatches(keyCode, 196612)) {
                handleMenuItem(14, 1);
            }
            if (keyMatches(keyCode, 43)) {
                handleMenuItem(15, 1);
            }
            if (keyMatches(keyCode, 131072) && --dialogPage < 0) {
                dialogPage = 0;
            }
            // Paging stops at the last page: with 3 pages, dialogPage stays at most 2.
            if (keyMatches(keyCode, 131074) && ++dialogPage >= pageCount - 1) {
                dialogPage = pageCount - 1;
            }

            return;
        }

        if (titleScreen) {
            // Leaving the title needs the intro to have started; 262153 is the four-code list at
            // gameData[9].
            if (titleShown && keyMatches(keyCode, 262153)) {
                titleScreen = false;
                refreshMenu();
                resetKeys();
            }

            return;
        }
        switch (menuType) {
            case 0: {
                int direction = 0;

                if (keyMatches(keyCode, 131072)) {
                    direction = -1;
                }

                if (keyMatches(keyCode, 131074)) {
                    direction = 1;
                }

                // Skip items that cannot be selected.
                while (direction != 0) {
                    // Moving the selection restarts the blink phase so the new item shows lit at
                    // once.
                    blinkOn = true;
                    lastBlinkTime = frameTime;
                    selectedIndex += direction;

                    // The selection wraps at both ends.
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }

                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }

                    // Stops on an item whose flag (third short) is 0; items with a nonzero flag
                    // are skipped.
                    if (gameData[128 + (menuItemIds[selectedIndex] * 4 + 2)] == 0) {
                        direction = 0;
                    }
                }

                int itemId = menuItemIds[selectedIndex];

                // Only the accept list (gameData[4]) and the lists at gameData[13] and
                // gameData[15] act on the item; they map to action codes 1, 2 and 3 in that order.
                if (!keyMatches(keyCode, 196612) && !keyMatches(keyCode, 131085) && !keyMatches(keyCode, 131087)) {
                    break;
                }

                int actionCode = 1;

                if (!keyMatches(keyCode, 196612)) {
                    if (keyMatches(keyCode, 131085)) {
                        actionCode = 2;
                    } else if (keyMatches(keyCode, 131087)) {
                        actionCode = 3;
                    }
                }

                handleMenuItem(itemId, actionCode);

                break;
            }

            // Text pages scroll one line per key, clamped to 0..maxScroll. A short text has a
            // negative maxScroll and so stays at 0.
            case 1:
                if (keyMatches(keyCode, 131074)) {
                    textScroll++;
                }
                if (keyMatches(keyCode, 131072)) {
                    textScroll--;
                }
                if (textScroll > maxScroll) {
                    textScroll = maxScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }

                break;

            // The cup screen handles all its keys, including back, and returns before the shared
            // back handling below.
            case 2:
                handleCupSelectKeys(keyCode);

                if ((keyMatches(keyCode, 131072)) || (keyMatches(keyCode, 131074))) {
                    blinkOn = true;
                    lastBlinkTime = frameTime;
                }

                return;

            default:
                break;
        }

        // Code 43 is back. At the top level it runs item 11 in a started game or item 5 otherwise;
        // deeper in the stack it runs item 13, which pops.
        if (keyMatches(keyCode, 43)) {
            if (menuDepth == 0) {
                if (gameStarted) {
                    handleMenuItem(11, 1);
                } else {
                    handleMenuItem(5, 1);
                }

                return;
            }

            handleMenuItem(13, 1);
        }
    }

    /**
     * Empties the menu stack; the next pushMenu starts at depth 0.
     */
    private static void resetSelection() {
        menuDepth = -1;
    }

    /**
     * Builds the current menu from its definition at gameData[56 + gameData[116 + menuId]]: type,
     * title string, then for lists a count and that many item ids, and for text pages a kind and a
     * value. List items with id -1 or flag 2 are left out.
     */
    private static void loadMenuLevel() {
        int current = menuStack[menuDepth];
        short offset = gameData[116 + current];
        menuType = gameData[56 + offset];
        menuTitleId = gameData[56 + (offset + 1)];
        itemCount = 0;
        scrollOffset = 0;
        if (menuType == 0) {
            // List entries start at the fourth short of the definition: a count of 4 reads offsets
            // 3 to 6.
            for (int i = 3; i < gameData[56 + (offset + 2)] + 3; i++) {
                short itemId;
                if ((itemId = gameData[56 + (offset + i)]) != -1 && gameData[128 + (itemId * 4 + 2)] != 2) {
                    menuItemIds[itemCount] = itemId;
                    itemCount++;
                }
            }

            return;
        }
        if (menuType == 1) {
            String text = "";
            short kind = gameData[56 + (offset + 2)];
            short value = gameData[56 + (offset + 3)];

            switch (kind) {
                case 1:
                    text = strings[value];

                    // Menu 3's text gets strings[2] appended after a blank line.
                    if (current == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(strings[2]).toString();
                    }

                    break;

                case 2:
                    // Kind 2 shows score table value and kind 3 the best cup points; a value of
                    // 256 or more leaves the text empty.
                    if (value < 256) {
                        text = formatScores(value);
                    }

                    break;

                case 3:
                    if (value < 256) {
                        text = buildBestScoresText();
                    }

                    break;

                default:
                    break;
            }

            // Text pages use the same area as the menu rows. itemCount becomes 1, counting the
            // page as a single item.
            layoutText(1024, text, 166, 219 - getFontHeight(0) - 57, false);

            textScroll = 0;
            itemCount++;

            return;
        }
        if (menuType == 2) {
            initCupSelect();
        }
    }

    /**
     * Saves the selection of the menu being left, then opens menuId with its first item selected.
     * The stacks hold five levels.
     */
    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            menuSelectionStack[menuDepth] = selectedIndex;
        }

        menuDepth++;
        menuStack[menuDepth] = menuId;
        selectedIndex = 0;
        loadMenuLevel();
    }

    /**
     * Returns to the parent menu and its saved selection.
     */
    private static void popMenu() {
        menuDepth--;
        selectedIndex = menuSelectionStack[menuDepth];
        loadMenuLevel();
    }

    /**
     * Draws up and down triangles on the soft-key line, half a font height tall. Each is drawn
     * first in black at column 88, then in white one pixel right and one up, so the black copy
     * shows as a shadow.
     */
    private static void drawScrollArrows(boolean up, boolean down) {
        int baseY = 219 - getFontHeight(1024) + (getFontHeight(1024) >> 1);
        int half = getFontHeight(1024) >> 1;

        currentGraphics.setColor(0);

        if (up) {
            // DirectGraphics.fillTriangle takes an ARGB colour, so the RGB from getColor gets a
            // full alpha byte.
            DirectUtils.getDirectGraphics(currentGraphics).fillTriangle(88 - half, baseY - 1, 88, baseY - half - 1, 88 + half, baseY - 1, currentGraphics.getColor() & 0xffffff | 0xff000000);
        }

        if (down) {
            DirectUtils.getDirectGraphics(currentGraphics).fillTriangle(88 - half, baseY + 1, 88, baseY + half + 1, 88 + half, baseY + 1, currentGraphics.getColor() & 0xffffff | 0xff000000);
        }

        baseY--;

        currentGraphics.setColor(16777215);

        if (up) {
            DirectUtils.getDirectGraphics(currentGraphics).fillTriangle(89 - half, baseY - 1, 89, baseY - half - 1, 89 + half, baseY - 1, currentGraphics.getColor() & 0xffffff | 0xff000000);
        }

        if (down) {
            DirectUtils.getDirectGraphics(currentGraphics).fillTriangle(89 - half, baseY + 1, 89, baseY + half + 1, 89 + half, baseY + 1, currentGraphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    /**
     * Left and right counterparts drawn on either side of x 88. halfWidth rounds half up to an odd
     * number: 7 stays 7 and 8 becomes 9.
     */
    private static void drawSideArrows(boolean left, boolean right) {
        int baseY = 219 - getFontHeight(1024) + (getFontHeight(1024) >> 1);
        int half = getFontHeight(1024) >> 1;
        int halfWidth = (half & 1) != 0 ? half : half + 1;

        currentGraphics.setColor(0);

        if (left) {
            DirectUtils.getDirectGraphics(currentGraphics).fillTriangle(87, baseY - half, 88 - halfWidth, baseY, 87, baseY + half, currentGraphics.getColor() & 0xffffff | 0xff000000);
        }
        if (right) {
            DirectUtils.getDirectGraphics(currentGraphics).fillTriangle(89, baseY - half, 88 + halfWidth, baseY, 89, baseY + half, currentGraphics.getColor() & 0xffffff | 0xff000000);
        }

        baseY--;

        currentGraphics.setColor(16777215);

        if (left) {
            DirectUtils.getDirectGraphics(currentGraphics).fillTriangle(88, baseY - half, 89 - halfWidth, baseY, 88, baseY + half, currentGraphics.getColor() & 0xffffff | 0xff000000);
        }
        if (right) {
            DirectUtils.getDirectGraphics(currentGraphics).fillTriangle(90, baseY - half, 89 + halfWidth, baseY, 90, baseY + half, currentGraphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    /**
     * Draws the left label anchored top-left at x 2 and the right one top-right at x 174 (anchors
     * 20 and 24) on the bottom line; -1 leaves a label out.
     */
    private static void drawSoftKeys(int leftId, int rightId) {
        outlineColor = 0;
        currentGraphics.setColor(16752640);

        if (leftId != -1) {
            drawText(1024, strings[leftId], 2, 219 - getFontHeight(1024), 20);
        }

        if (rightId != -1) {
            drawText(1024, strings[rightId], 174, 219 - getFontHeight(1024), 24);
        }
    }

    /**
     * Draws the confirmation dialog, the title scene or the current menu (list, text page or cup
     * screen). Any branch past the dialog and title sets idleWait, which lets run() sleep after 10
     * s without a key.
     */
    private static void drawMenus() {
        setClip(0, 0, 176, 220);

        if (textDialogOpen) {
            drawHeader();

            outlineColor = 0;
            currentGraphics.setColor(16777215);
            // Draws the lines of the current dialog page, linesPerPage lines per page.
            drawTextLines(1024, 5, 57, dialogPage * linesPerPage);

            boolean up = false;

            if (dialogPage > 0) {
                up = true;
            }

            boolean down = false;

            if (dialogPage < pageCount - 1) {
                down = true;
            }

            drawScrollArrows(up, down);
            drawSoftKeys(28, 29);

            return;
        }

        if (titleScreen) {
            drawRoadScene();
            drawSoftKeys(74, -1);

            return;
        }

        idleWait = true;
        drawHeader();
        int y = 57;
        int selectedLabel = -1;
        boolean up = false;
        boolean down = false;

        int footer;

        // Right soft-key string: 32 in a submenu, 35 at the top of a paused race, 34 on the main
        // menu.
        if (menuDepth > 0) {
            footer = 32;
        } else if (gameStarted) {
            footer = 35;
        } else {
            footer = 34;
        }

        switch (menuType) {
            case 0:
                // Shows at most visibleRows items starting at scrollOffset, one font height apart.
                for (int i = scrollOffset; i < itemCount && i - scrollOffset < visibleRows; i++) {
                    int slot = menuItemIds[i] * 4;

                    short type = gameData[128 + slot];
                    short arg = gameData[128 + (slot + 1)];
                    short flag = gameData[128 + (slot + 2)];
                    short textId = gameData[128 + (slot + 3)];
                    String label = strings[textId];
                    int color = 16752640;

                    // Toggle items add " : " and strings[36] when the option is 1, or strings[37]
                    // otherwise.
                    if (type == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();

                        if (options[arg] == 1) {
                            label = new StringBuffer().append(prefix).append(strings[36]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(strings[37]).toString();
                        }
                    }

                    int labelX = 88;

                    if (type == 5) {
                        label = new StringBuffer().append(label).append(" : ").toString();

                        int labelWidth = textWidth(1024, label);
                        // Centres the label and the 44-px bar as a pair. With a label 60 px wide,
                        // barX = 88 - 52 + 60 = 96 and the centre-anchored label sits at 66, so
                        // the pair spans 36 to 140.
                        int barX = 88 - (labelWidth + getVolumeBarWidth() >> 1) + labelWidth;

                        labelX = barX - (labelWidth >> 1);

                        if (arg == 0) {
                            drawVolumeBars(barX, y, getVolumeBarWidth(), getFontHeight(1024), options[2]);
                        } else {
                            drawVolumeBars(barX, y, getVolumeBarWidth(), getFontHeight(1024), options[arg]);
                        }

                        if (i == selectedIndex) {
                            drawSideArrows(true, true);
                        }
                    }

                    // Flag 1 greys an item. The selected item is white and sets the left soft key
                    // to strings[31], or to strings[33] for toggles and sliders.
                    if (flag == 1) {
                        color = 6316128;
                    } else if (i == selectedIndex) {
                        color = 16777215;

                        if (type != 4 && type != 5) {
                            selectedLabel = 31;
                        } else {
                            selectedLabel = 33;
                        }
                    }

                    outlineColor = 0;
                    currentGraphics.setColor(color);
                    drawText(1024, label, labelX, y, 17);
                    y += getFontHeight(1024);
                }

                if (scrollOffset > 0) {
                    up = true;
                }

                // The down arrow shows while items remain below the visible rows.
                if (scrollOffset < itemCount - visibleRows) {
                    down = true;
                }

                drawScrollArrows(up, down);

                drawSoftKeys(selectedLabel, footer);

                return;

            case 1:
                currentGraphics.setColor(16752640);
                drawTextLines(1024, 5, 57, textScroll);

                if (textScroll > 0) {
                    up = true;
                }

                if (textScroll < maxScroll) {
                    down = true;
                }

                drawScrollArrows(up, down);

                drawSoftKeys(-1, footer);

                return;

            case 2:
                drawCupSelect();

                break;

            default:
                break;
        }
    }

    private static void adjustSound(int value, int delta) {
        // Adjust the volume for option 0; 100 toggles between off and full.
        if (value == 0) {
            if (delta == 100) {
                if (options[2] > 0) {
                    options[2] = 0;
                } else {
                    options[2] = 64;
                }
            } else if (delta > 0) {
                // Volume steps by 8 and wraps: 64 + 8 goes to 0 and 0 - 8 goes to 64.
                if ((options[2] += 8) > 64) {
                    options[2] = 0;
                }
            } else if ((options[2] -= 8) < 0) {
                options[2] = 64;
            }

            // Sound is on exactly when the volume is above 0.
            if (options[2] == 0) {
                options[0] = 0;
            } else {
                options[0] = 1;
            }

            setVolume(options[2]);
        }
    }

    private static int getVolumeBarWidth() {
        return 44;
    }

    /**
     * Eight segments across width. A segment is lit while level*8 >> 6 exceeds its index, so level
     * 24 lights three. segment is in 1/256 px: 44 px gives 1408, that is 5 px per segment with a
     * 1-px gap.
     */
    private static void drawVolumeBars(int x, int y, int width, int height, int level) {
        int segment = (width << 8) / 8;

        for (int i = 0; i < 8; i++) {
            if (level * 8 >> 6 > i) {
                currentGraphics.setColor(-1);
            } else {
                currentGraphics.setColor(-12303292);
            }

            currentGraphics.fillRect(x + i * (segment >> 8), y + 1, (segment >> 8) - 1, height - 2);
        }
    }

    /**
     * Inserts score into the ten-row table and returns its row, or -1. Columns are parallel
     * arrays: highScores holds score, shown rank, rank, time and type at offsets 0, 10, 20, 30 and
     * 40; highScoreNames holds name and extra at 0 and 10. Rows are sorted by falling score, a new
     * score goes above the first row it beats, and ties go below.
     */
    private static int addHighScore(int table, String name, int score, int rank, int type, String extra) {
        if (recordSlot != table || highScores == null) {
            loadScores(table);
        }

        int insertRow = -1;
        int row = 0;

        while (row < 10) {
            if (score <= highScores[row]) {
                row++;
                continue;
            }
            // Type 0 entries always insert, shifting rows row..8 down one and dropping row 9.
            if (type == 0) {
                for (int i = 8; i >= row; i--) {
                    for (int j = 0; j < 5; j++) {
                        highScores[i + 1 + 10 * j] = highScores[i + 10 * j];
                    }

                    for (int j = 0; j < 2; j++) {
                        highScoreNames[i + 1 + 10 * j] = highScoreNames[i + 10 * j];
                    }
                }
            } else {
                // A nonzero type keeps at most one row per type. An old row of that type further
                // down is overwritten by shifting the rows between; if the old row already ranks
                // higher, nothing is added.
                int existing = -1;

                for (int i = 0; i < 10; i++) {
                    if (highScores[i + 40] == type) {
                        existing = i;
                    }
                }

                if (existing == -1) {
                    for (int i = 8; i >= row; i--) {
                        for (int j = 0; j < 5; j++) {
                            highScores[i + 1 + 10 * j] = highScores[i + 10 * j];
                        }

                        for (int j = 0; j < 2; j++) {
                            highScoreNames[i + 1 + 10 * j] = highScoreNames[i + 10 * j];
                        }
                    }
                } else {
                    if (existing < row) {
                        break;
                    }
                    if (existing > row) {
                        for (int i = existing - 1; i >= row; i--) {
                            for (int j = 0; j < 5; j++) {
                                highScores[i + 1 + 10 * j] = highScores[i + 10 * j];
                            }

                            for (int j = 0; j < 2; j++) {
                                highScoreNames[i + 1 + 10 * j] = highScoreNames[i + 10 * j];
                            }
                        }
                    }
                }
            }

            // A null name becomes the local date and time from template strings[27]. The time-zone
            // offset in seconds is derived once from the UTC date and then cached.
            if (name == null) {
                int now = currentTimeSeconds();
                setDate(now);

                if (timeZoneOffset == -1) {
                    timeZoneOffset = TimeZone.getDefault().getOffset(1, year, month - 1, dayCount, 1, secondOfDay * 1000) / 1000;
                }

                setDate(now + timeZoneOffset);
                name = formatDate(strings[27]);
            }

            highScores[row] = score;
            highScores[row + 10] = row;
            highScores[row + 20] = rank;
            // Column 30 records the insertion time in seconds.
            highScores[row + 30] = currentTimeSeconds();
            highScores[row + 40] = type;
            highScoreNames[row] = name;
            highScoreNames[row + 10] = extra == null ? "" : extra;
            insertRow = row;
            break;
        }

        if (insertRow < 0) {
            return -1;
        }

        // Recomputes shown ranks: each row gets its position + 1, except that a nonzero-type row
        // with the same score as the previous row shares that row's rank. Scores 900, 900 with a
        // type set show ranks 1, 1.
        int rankValue = 1;
        int lastScore = -1;

        for (int i = 0; i < 10; i++) {
            if (highScores[i] == lastScore && highScores[i + 40] != 0) {
                highScores[i + 10] = rankValue;
            } else {
                highScores[i + 10] = i + 1;
                rankValue = i + 1;
                lastScore = highScores[i];
            }
        }

        saveScores();

        return insertRow;
    }

    /**
     * Loads table table from store "420<table>" as 50 ints followed by 20 UTF names. A missing
     * store creates and saves defaults and returns false. A record that stops parsing partway
     * still returns true with whatever was read.
     */
    private static boolean loadScores(int table) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }

        recordSlot = table;

        byte[] data;

        if ((data = readRecord(new StringBuffer("420").append(recordSlot).toString())) != null) {
            try {
                recordIn = new ByteArrayInputStream(data);
                recordDataIn = new DataInputStream(recordIn);

                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = recordDataIn.readInt();
                }

                for (int i = 0; i < highScoreNames.length; i++) {
                    highScoreNames[i] = recordDataIn.readUTF();
                }

                recordIn = null;
                recordDataIn = null;

                return true;
            } catch (Exception e) {
            }

            return true;
        }

        createDefaultScores(table);

        return false;
    }

    /**
     * Writes the table in the same order loadScores reads it. While no table is selected
     * (recordSlot < 0, as run sets it at startup) nothing is written.
     */
    private static boolean saveScores() {
        if (recordSlot < 0) {
            return false;
        }

        try {
            recordBytes = new ByteArrayOutputStream();
            recordOut = new DataOutputStream(recordBytes);

            for (int i = 0; i < highScores.length; i++) {
                recordOut.writeInt(highScores[i]);
            }

            for (int i = 0; i < highScoreNames.length; i++) {
                recordOut.writeUTF(highScoreNames[i]);
            }

            byte[] bytes = recordBytes.toByteArray();

            recordBytes = null;
            recordOut = null;

            return writeRecord(new StringBuffer("420").append(recordSlot).toString(), bytes);
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Rebuilds default table 0 and leaves recordSlot as it was.
     */
    private static void resetScores() {
        int saved = recordSlot;

        for (int i = 0; i < 1; i++) {
            createDefaultScores(i);
        }

        recordSlot = saved;
    }

    /**
     * Default rows have scores 10000 down to 1000 in steps of 1000, ranks 1 to 10, rank value -1,
     * type 0 and names from rankName.
     */
    private static void createDefaultScores(int table) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }

        recordSlot = table;

        for (int i = 0; i < 10; i++) {
            highScores[i + 10] = i + 1;
            highScores[i] = scoreForRank(i);
            highScores[i + 20] = defaultRank();
            highScoreNames[i] = rankName(i);
            highScores[i + 40] = 0;
            highScores[i + 30] = currentTimeSeconds();
            highScoreNames[i + 10] = "";
        }

        saveScores();
    }

    /**
     * Current epoch time in whole seconds, as an int.
     */
    private static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private static String formatScores(int table) {
        if (recordSlot != table) {
            loadScores(table);
        }

        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < 10; i++) {
            buffer.append('\u0014');
            buffer.append(highScores[i + 10]);
            buffer.append(' ');
            buffer.append(highScoreNames[i]);
            buffer.append('\u0015');
            buffer.append(highScores[i]);
        }

        return buffer.toString();
    }

    private static void layoutText(int fontId, String body, int width, int height, boolean store) {
        // Split text into lines and pages based on font metrics.
        if (store) {
            // These are read back in run() when a paused race resumes.
            textFontId = fontId;
            textBody = body;
            textAreaWidth = width;
            textAreaHeight = height;
        }

        int i = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int lineFlags = 17;

        // Clears the 100 line slots and collects garbage to free the old strings before new ones
        // are built.
        for (int k = 0; k < 100; k++) {
            lineTexts[k] = null;
            lineSubtexts[k] = null;
        }
        System.gc();

        lineWidthLimit = width;
        // A 107-px area with a 16-px font gives 6 lines per page.
        linesPerPage = height / getFontHeight(fontId);

        if (linesPerPage < 1) {
            linesPerPage = 1;
        }

        lineCount = 0;

        String subStart = null;
        int subPos = -1;
        int inlineFlag = 0;

        while (i < body.length()) {
            // ok becomes nonzero when a line must be emitted at breakPos. A '\n' leaves ok at 1,
            // so a newline ends the line at its own position.
            int ok = 1;
            int lineEnd = 0;
            int breakPos = i;
            int nextFlag = -1;
            char ch;

            if ((ch = body.charAt(i)) != '\n') {
                if (ch == '\u0014') {
                    nextFlag = 20;
                } else if (ch == '\u0016') {
                    nextFlag = 17;
                } else if (ch == '\u0015') {
                    if (lineFlags == 20 && subPos < 0) {
                        subStart = body.substring(lineStart + 1, i);
                        subPos = i;
                        ok = 0;
                        ch = ' ';
                    } else {
                        nextFlag = 24;
                    }
                } else {
                    // An ordinary character marks the line as having content. From then on, a
                    // control character ends the current line where it stands and applies to the
                    // next one.
                    inlineFlag = 1;
                    ok = 0;
                }
            }

            // At the start of a line a control character applies immediately and is skipped by
            // moving lineStart past it.
            if (inlineFlag == 0 && nextFlag != -1) {
                lineFlags = nextFlag;
                ok = 0;
                nextFlag = -1;
                lineStart++;
            } else if (ok == 0 && textWidth(fontId, body.substring(lineStart + 1, i + 1)) >= lineWidthLimit) {
                ok = 1;

                if (subPos >= 0) {
                    breakPos = subPos;
                    subPos = -1;
                    nextFlag = 24;
                } else if (lastSpace != -1) {
                    breakPos = lastSpace;
                } else {
                    // In the no-space case, lineStart is moved back one below, so the next line
                    // starts with the character at breakPos instead of after it.
                    breakPos = i - 1;
                    lineEnd = 1;
                }
            }

            if (ch == ' ') {
                lastSpace = i;
            }

            // The last character forces out whatever remains.
            if (ok == 0 && i == body.length() - 1) {
                ok = 1;
                breakPos = body.length();
            }
            if (ok != 0) {
                if (subPos >= 0) {
                    lineTexts[lineCount] = subStart;
                    lineSubtexts[lineCount] = body.substring(subPos + 1, breakPos);
                    lineAlign[lineCount] = 0xffff0001;
                    subPos = -1;
                } else {
                    lineTexts[lineCount] = body.substring(lineStart + 1, breakPos);
                    lineAlign[lineCount] = lineFlags;
                }

                lineStart = breakPos;
                i = breakPos;

                if (lineEnd != 0) {
                    lineStart--;
                }

                lineCount++;
                lastSpace = -1;
                inlineFlag = 0;

                if (nextFlag != -1) {
                    lineFlags = nextFlag;
                }
            }

            i++;
        }

        // pageCount is lineCount / linesPerPage rounded up: 13 lines at 6 per page give 3.
        pageCount = 0;
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }

        // The furthest a one-line scroll can go; negative when the whole text fits on one page.
        maxScroll = lineCount - linesPerPage;
        System.gc();
    }

    /**
     * Draws up to linesPerPage lines from firstLine. HCENTER centres within the layout width and
     * RIGHT right-aligns.
     */
    private static void drawTextLines(int fontId, int x, int y, int firstLine) {
        int line = firstLine;

        while (line < firstLine + linesPerPage && line < lineCount) {
            // Indexes outside 0..99 draw nothing.
            if (line >= 0 && line < 100) {
                int align = lineAlign[line];
                int lx = x;
                int hasSub = 0;

                // A two-column line draws its left part top-left and its second column top-right
                // at the right edge of the layout width.
                if (align == 0xffff0001) {
                    align = 20;
                    hasSub = 1;
                }

                if ((align & Graphics.HCENTER) != 0) {
                    lx = x + (lineWidthLimit >> 1);
                }

                if ((align & Graphics.RIGHT) != 0) {
                    lx = x + lineWidthLimit;
                }

                drawText(fontId, lineTexts[line], lx, y, align);

                if (hasSub != 0) {
                    drawText(fontId, lineSubtexts[line], lx + lineWidthLimit, y, 24);
                }

                y += getFontHeight(fontId);
            }

            line++;
        }
    }

    /**
     * Works in whole days with years counted from March, which puts the leap day last in each
     * year. 1461 days per four years and 153 days per five months then give the year and month by
     * integer division.
     */
    private static void setDate(int timestamp) {
        // Convert a seconds timestamp to year, month, day and second of day.
        dayCount = timestamp / 86400 + 718812 + 730 - 28 - 31;
        secondOfDay = timestamp % 86400;
        // The year index from the day count, using 1461 days per four years.
        year = (dayCount * 4 + 3) / 1461;
        dayCount -= year * 1461 / 4;
        month = (dayCount * 5 + 2) / 153;
        // dayCount becomes the 1-based day of the month: day 0 of a March-based month gives month
        // 0 and day 1.
        dayCount += 1 - (month * 153 + 2) / 5;

        int q = month / 10;

        // March-based months 10 and 11 are January and February of the next year, so month 10
        // becomes 1 and the year gains 1.
        month += 3 - 12 * q;
        year += q;
    }

    private static void replaceDatePart(int index, int value) {
        String piece = new StringBuffer().append(value).toString();
        dateTemplate = replacePlaceholder(dateTemplate, piece, index);
    }

    /**
     * Fills %1..%6 of template with the year, month, day, hour, minute and second from the last
     * setDate. Numbers are not zero-padded, so 9:05 fills in as 9 and 5.
     */
    private static String formatDate(String template) {
        dateTemplate = template;
        replaceDatePart(1, year);
        replaceDatePart(2, month);
        replaceDatePart(3, dayCount);
        replaceDatePart(4, secondOfDay / 3600);
        replaceDatePart(5, secondOfDay / 60 % 60);
        replaceDatePart(6, secondOfDay % 60);

        return dateTemplate;
    }

    /**
     * Rebuilds menu flags from saved progress. Cup items 23 and 24 open when options 5 and 6 are
     * 1. Item 17 ends as type 3 whose value, its confirm flag, is 1 when options[12] holds a saved
     * level; getConfirmText then supplies strings[24].
     */
    private static void applySavedOptions() {
        gameData[222] = (short) (1 - options[5]);
        gameData[226] = (short) (1 - options[6]);

        if (options[7] == 1) {
            setMenuItem(17, 3, 0);
        } else {
            setMenuItem(17, 1, 11);
        }

        // gameData[218], [222] and [226] are the flags of items 22..24, the three cup entries that
        // drawCupSelect reads. The first cup is always open.
        gameData[218] = 0;
        // gameData[194] is item 16's flag, set to 1 (drawn greyed); gameData[130] is item 0's
        // flag, 0 to show it with a saved level and 2 to hide it otherwise.
        setMenuItem(17, 3, 0);
        gameData[194] = 1;
        int value = 2;

        if (options[12] > 0) {
            value = 0;
        }

        gameData[130] = (short) value;

        if (options[12] > 0) {
            setMenuItem(17, 3, 1);

            return;
        }

        setMenuItem(17, 3, 0);
    }

    /**
     * Only item 17 has its own confirmation text; other items use the generic one.
     */
    private static String getConfirmText(int id) {
        if (id == 17) {
            return strings[24];
        }

        return null;
    }

    /**
     * Discards the intro's roadside sequence, stops sound and reapplies the unlock flags.
     */
    private static void resetGame() {
        roadsideSprites = null;
        stopAllSounds();
        applySavedOptions();
    }

    /**
     * Sets difficulty, then menuLocked, so the next updateMenus enters the race.
     */
    private static void startWithDifficulty(int level) {
        setDifficulty(level);
        menuLocked = true;
    }

    /**
     * Clears the best points of all three cups.
     */
    private static void clearBestScores() {
        options[8] = 0;
        options[9] = 0;
        options[10] = 0;
    }

    /**
     * Game actions for type-3 items, keyed by item index. 18 and 19 start at difficulty 0 and 1,
     * 12 requests a quit, 22 to 24 choose a cup, 17 starts mode 1 at level 0 with a time seed, and
     * 0 continues mode 1 at the saved level with the saved seed. tipsEnabled lets the loading
     * screen show tips from now on.
     */
    private static void handleAction(int action) {
        tipsEnabled = true;
        if (action == 18 || action == 19) {
            startWithDifficulty(action - 18);
        }
        if (action == 12) {
            menuLocked = true;
            requestQuit();
        }
        if (action >= 22 && action <= 24) {
            int index = action - 22;
            options[13] = (byte) index;
            setGameMode(0, index);

            // A cup already won (options[5+cup] is 1) opens menu 10 first; otherwise the race
            // starts at difficulty 0.
            if (options[5 + index] == 1) {
                pushMenu(10);
            } else {
                startWithDifficulty(0);
            }
        }
        if (action == 17) {
            seedFromOptions = false;
            setGameMode(1, 0);
            setDifficulty(0);
            menuLocked = true;
        }
        if (action == 0) {
            seedFromOptions = true;
            setGameMode(1, options[12] - 1);
            setDifficulty(0);
            menuLocked = true;
        }
        if (action == 11) {
            // The message shows only during the countdown or the race and only when no other
            // message is open.
            if (!messageOpen && (screenState == 2 || screenState == 3)) {
                showDialog(strings[98], true, -1, -1);
            }

            menuLocked = true;
        }
    }

    private static void initIntro() {
        // Random sequence of roadside sprites, never repeating the previous one.
        roadsideSprites = new byte[1024];
        // prev -1 lets the first draw take any value.
        int prev = -1;

        for (int i = 0; i < 1024; i++) {
            int value;

            // Draws again until the value differs from the previous one, giving values 0..4.
            for (value = prev; value == prev; value = nextRandom() % 5) {
            }

            roadsideSprites[i] = (byte) value;
            prev = value;
        }

        // Plays sound 0 once along with the intro.
        playSound(0, 1);
    }

    /**
     * Animates the title intro from frameTime in 2-second segments. It draws background bands,
     * rows of scrolling roadside sprites above and below the road, three lines growing in from the
     * sides, logo sprite 42 and later 41 sliding in and out, and a car sprite crossing near the
     * end. Segment 14 queues the same synthetic key as hideNotify.
     */
    private static void drawRoadScene() {
        if (introStartTime == -1) {
            introStartTime = frameTime;
        }

        int elapsed = frameTime - introStartTime;
        int horizon = 52;
        int roadTop = 168;
        int offsetX = 0;
        int logoSprite = -1;
        int carX = -65536;
        int flash = 0;
        int shift = 0;
        // segment counts whole 2 s periods and remainder the milliseconds into the current one:
        // 5300 ms gives segment 2 and remainder 1300.
        int segment = elapsed / 2000;
        int remainder = elapsed - 2000 * segment;

        switch (segment) {
            case 0:
            case 1:
                logoSprite = -1;

                break;

            case 2:
                logoSprite = 42;

                // The logo slides in from the right: the offset is 2000 * 176 >> 10 = 343 at the
                // segment start and 0 at its end.
                if ((offsetX = (2000 - remainder) * 176 >> 10) < 0) {
                    offsetX = 0;
                }

                break;

            case 3:
            case 4:
                logoSprite = 42;
                offsetX = 0;

                break;

            case 5:
                logoSprite = 42;
                // The logo slides out to the left at the same rate over the segment.
                offsetX = -(remainder * 176 >> 10);

                if (remainder > 1000) {
                    shift = 1;
                }

                break;

            case 6:
                shift = 1;

                break;

            case 7:
                logoSprite = 41;
                offsetX = (2000 - remainder) * 176 >> 10;

                break;

            case 8:
                logoSprite = 41;
                offsetX = 0;

                break;

            case 9:
                logoSprite = 41;
                offsetX = 0;

                break;

            case 10:
            case 11:
                // Over segments 10 and 11, the car's x grows from -44 by one pixel per 16 ms until
                // it stops at 0.
                if ((carX = (remainder + 2000 * (segment - 10) >> 4) - 44) > 0) {
                    carX = 0;
                }

                logoSprite = 41;
                offsetX = 0;

                break;

            case 12:
                carX = 0;
                logoSprite = 41;
                offsetX = -(remainder * 176 >> 10);
                flash = 1;

                break;

            case 13:
                // The car then speeds off: at remainder 2000, 2000² * 176 >> 21 = 335.
                carX = remainder * remainder * 176 >> 21;

                break;

            case 14:
                instance.keyPressed(gameData[4] - 50);

                return;

            default:
                break;
        }

        // As the car moves right, the road edges spread: roadTop moves down and horizon up by a
        // quarter of carX.
        if (carX > 0) {
            roadTop = 168 + (carX >> 2);
            horizon = 52 - (carX >> 2);
        }

        // Fifteen bands, each blended further toward the second colour. Before segment 2 every
        // band is drawn; later only bands overlapping the road area are.
        for (int band = 0; band < 15; band++) {
            int y0 = band * 220 >> 4;
            int y1 = (band + 1) * 220 >> 4;

            if (segment < 2 || y1 >= horizon && y0 <= roadTop) {
                int color = blendColor(16121856, 10485760, band << 4);

                currentGraphics.setColor(color);
                currentGraphics.fillRect(0, y0, 176, y1);
            }
        }

        // Keeps the starting road edges for the lines drawn after the row loop.
        int rowTop = roadTop;
        int rowBottom = horizon;
        int stripe = 3;

        // Draws rows of 37-px roadside tiles outward from the road, each row 24 px further out and
        // scrolling faster as stripe grows from 3. Upper rows run one way and lower rows the
        // other.
        while (roadTop < 220) {
            int sx1 = -((elapsed * stripe >> 5) % 37);
            int sx2 = -((Integer.MAX_VALUE - elapsed * stripe >> 5) % 37);
            int base1 = 100 + stripe * 51;
            int base2 = 100 + stripe * 171;
            int idx1 = (elapsed * stripe >> 5) / 37 + base1;
            int idx2 = (Integer.MAX_VALUE - elapsed * stripe >> 5) / 37 + base2;
            int ref2 = base2 + 1813753;

            while (sx1 < 176 || sx2 < 176) {
                byte sprite1 = 4;

                // Near the start of each row's sequence the first tiles draw nothing and the next
                // ones use sprite 4, so rows begin empty and fill in as they scroll. The lower
                // rows mirror this against ref2.
                if (idx1 - base1 > 13) {
                    sprite1 = roadsideSprites[idx1 % 1024];
                }

                if (idx1 - base1 > 6) {
                    drawSprite(36 + sprite1, sx1, horizon, 36, 0);
                }

                byte sprite2 = 4;

                if (idx2 - ref2 < -11) {
                    sprite2 = roadsideSprites[idx2 % 1024];
                }

                if (idx2 - ref2 < -5) {
                    drawSprite(36 + sprite2, sx2, roadTop, 20, 0);
                }

                sx1 += 37;
                sx2 += 37;
                idx1++;
                idx2++;
            }

            roadTop += 24;
            horizon -= 24;
            stripe++;
        }

        int edgeA = rowTop;
        int edgeTop = rowBottom;

        if (rowBottom < 43) {
            edgeTop = 43;
        }

        currentGraphics.setColor(16732192);

        for (int i = 0; i < 3; i++) {
            int inset;

            if ((inset = 1000 * (i + 2) - elapsed >> 3) < 0) {
                inset = 0;
            }

            currentGraphics.fillRect(0, edgeTop + (i + 1) * 3, 176 - inset, 1);
            currentGraphics.fillRect(inset, edgeA - (i + 1) * 3, 176 - inset, 1);
        }

        if (logoSprite != -1) {
            drawSprite(logoSprite, 88 + offsetX, 110, 3, 0);
        }

        // A scheduled time more than 1 s ahead, as after the clock was reset, is cleared.
        if (nextSparkleTime > elapsed + 1000) {
            nextSparkleTime = 0;
        }

        if (elapsed > nextSparkleTime) {
            // The next change comes 100 ms plus the product of three random digits later, at most
            // 829 ms.
            nextSparkleTime = elapsed + nextRandom() % 10 * (nextRandom() % 10) * (nextRandom() % 10) + 100;
            sparkleType = nextRandom() % 4;
            sparkleSide = nextRandom() % 4;
        }

        if (carX != -65536) {
            // carX stays -65536 outside the car segments, meaning no car is drawn.
            drawSprite(15 + sparkleType, carX, edgeA - 9, 36, 0);
        }

        currentGraphics.setColor(16777215);

        int textY = 110 - (getFontHeight(1024) >> 1);

        if (flash != 0) {
            drawText(1024, strings[75], 110, textY - getFontHeight(1024), 17);
            drawText(1024, strings[76], 110, textY + getFontHeight(1024), 17);
        }

        if (shift != 0) {
            drawText(1024, strings[77], 88, textY, 17);
        }
    }

    /**
     * Draws the band background, then the menu title in the outlined bold font during a race, or
     * sprite 0 at the top centre outside dialogs.
     */
    private static void drawHeader() {
        drawBackgroundBands();

        if (gameStarted) {
            currentGraphics.setColor(16777215);
            drawText(1025, strings[menuTitleId], 88, 13, 17);

            return;
        }

        if (!textDialogOpen) {
            drawSprite(0, 88, 1, 17, 0);
        }
    }

    /**
     * Builds the cup text: strings[12+index] with %1 replaced by that cup's best points
     * options[8+index].
     */
    private static void updateSelectionText(int index) {
        byte value = options[8 + index];
        String piece = new StringBuffer().append(value).toString();
        selectionText = replacePlaceholder(strings[12 + index], piece, 1);
    }

    /**
     * %1 to %3 are the three cups' best points and %4 their sum, filled into strings[11].
     */
    private static String buildBestScoresText() {
        String[] values = {new StringBuffer().append(options[8]).toString(), new StringBuffer().append(options[9]).toString(),
                new StringBuffer().append(options[10]).toString(),
                new StringBuffer().append(options[8] + options[9] + options[10]).toString()};

        return replaceAllPlaceholders(strings[11], values);
    }

    /**
     * Shows the map with cup selectedIndex highlighted, the screen title, and either the cup's
     * text or strings[16] when its item (22 + index) has a nonzero flag. The left soft key appears
     * only for an open cup.
     */
    private static void drawCupSelect() {
        drawMap(selectedIndex, -1);
        int index = 22 + selectedIndex;
        short locked = gameData[128 + (index * 4 + 2)];
        currentGraphics.setColor(16777215);
        drawText(1025, strings[15], 88, 13, 17);

        String text;
        if (locked == 0) {
            text = selectionText;
        } else {
            text = strings[16];
        }

        int y;

        // Places the line midway between the soft-key line and the bottom, but never lower than
        // one line above the soft keys. Shifts bind looser than + and -, so the whole sum is
        // halved.
        if ((y = 219 - getFontHeight(1024) + 220 - getFontHeight(1024) >> 1) > 219 - getFontHeight(1024) - getFontHeight(1024)) {
            y = 219 - getFontHeight(1024) - getFontHeight(1024);
        }

        currentGraphics.setColor(16752640);
        outlineColor = 0;
        drawText(1024, text, 88, y, 17);
        drawScrollArrows(true, true);

        if (locked == 0) {
            drawSoftKeys(3, 32);

            return;
        }

        drawSoftKeys(-1, 32);
    }

    /**
     * Besides navigation, tracks a six-key sequence: each matching offset code advances
     * cheatProgress and any other key resets it. Completing it sets the three cup flags, reapplies
     * them, flips cheatsEnabled and saves the options.
     */
    private static void handleCupSelectKeys(int keyCode) {
        int[] sequence = {92, 85, 104, 105, 102, 85};

        if (keyCode == sequence[cheatProgress]) {
            cheatProgress++;

            if (cheatProgress == sequence.length) {
                options[5] = 1;
                options[6] = 1;
                options[7] = 1;
                applySavedOptions();
                cheatProgress = 0;
                cheatsEnabled = !cheatsEnabled;
                saveOptions();
            }
        } else {
            cheatProgress = 0;
        }

        int direction = 0;

        // Here the first list moves to the next cup and the second to the previous one, the
        // reverse of list menus, wrapping over cups 0 to 2.
        if (keyMatches(keyCode, 131072)) {
            direction = 1;
        }

        if (keyMatches(keyCode, 131074)) {
            direction = -1;
        }

        if (direction != 0) {
            selectedIndex += direction;

            if (selectedIndex < 0) {
                selectedIndex = 2;
            }

            if (selectedIndex >= 3) {
                selectedIndex = 0;
            }

            updateSelectionText(selectedIndex);
        }

        // Accept acts only on an open cup, through its menu item 22 to 24.
        if (keyMatches(keyCode, 196612)) {
            int index = 22 + selectedIndex;
            if (gameData[128 + (index * 4 + 2)] == 0) {
                handleMenuItem(index, 1);
            }
        }

        if (keyMatches(keyCode, 43)) {
            handleMenuItem(13, 1);
        }
    }

    /**
     * Starts on the cup chosen last, options[13].
     */
    private static void initCupSelect() {
        selectedIndex = options[13];
        updateSelectionText(selectedIndex);
    }

    private static int absInt(int value) {
        if (value < 0) {
            return -value;
        }

        return value;
    }

    /**
     * Creates the generator on first use and returns the absolute value of nextInt, so callers can
     * take % for a range.
     */
    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }

        return absInt(random.nextInt());
    }

    /**
     * Levels cycle through the nine loaded maps by levelIndex % 9. Tile images are image group 5,
     * starting at slot 62.
     */
    private static void pickTileSet() {
        tileMap = tileSets[levelIndex % 9];
        directionMap = directionSets[levelIndex % 9];
        loadImageGroup(5);
        tileBase = 62;
    }

    /**
     * The map is 140 tiles wide and 20 tall, stored row by row. Coordinates are clamped, so
     * lookups outside the map read the nearest edge tile.
     */
    private static int tileAt(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x >= 140) {
            x = 139;
        }
        if (y >= 20) {
            y = 19;
        }
        return tileMap[x + y * 140];
    }

    /**
     * Same clamping for the direction map, which steers the computer cars in updateCars.
     */
    private static int directionAt(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x >= 140) {
            x = 139;
        }
        if (y >= 20) {
            y = 19;
        }
        return directionMap[x + y * 140];
    }

    /**
     * World positions use 256 units per tile and tiles are 32 px, so scroll*32 >> 8 is pixels.
     * Adding 2097152, a multiple of 32, keeps the % positive for negative scroll. Tiles are drawn
     * from the one under the top-left corner until the 176x190 view is covered.
     */
    private static void drawTiles() {
        int offsetX = -(((scrollX * 32 >> 8) + 2097152) % 32);
        int offsetY = -(((scrollY * 32 >> 8) + 2097152) % 32);
        int firstTileX = scrollX >> 8;
        int tileY = scrollY >> 8;
        for (int y = offsetY; y <= 190; y += 32) {
            int tileX = firstTileX;
            for (int x = offsetX; x <= 176; x += 32) {
                // Map values are 1-based tile numbers, so value v uses image slot tileBase + v -
                // 1.
                int tile = tileAt(tileX, tileY) - 1;
                drawSprite(tileBase + tile, x, y, 20, 0);
                tileX++;
            }
            tileY++;
        }
    }

    /**
     * Allocates the car arrays once and resets the seven cars. carState holds 18 blocks of 7 ints,
     * one per car: 0/7/14 crash offset x, y and height; 21/28 velocity; 35/42 position at 256
     * units per tile; 49 draw order; 56 state timer; 63/70 last tile; 77/84 respawn point; 91
     * animation state; 98 finish place, -1 while racing; 112 previous x velocity; 119 power.
     */
    private static void initCars() {
        if (!carsInitialized) {
            carState = new int[126];
            carHitPrev = new boolean[7];
            carHit = new boolean[7];
            carsInitialized = true;
        }
        for (int car = 0; car < 7; car++) {
            carState[49 + car] = car;
            carState[21 + car] = 0;
            carState[112 + car] = 0;
            carState[28 + car] = 0;
            // Cars start at tile 4 plus carXs across and tile 8 plus carYs down.
            carState[35 + car] = 1024 + carXs[car];
            carState[42 + car] = 2048 + carYs[car];
            carState[77 + car] = carState[35 + car];
            carState[84 + car] = carState[42 + car];
            carState[63 + car] = carState[35 + car] >> 8;
            carState[70 + car] = carState[42 + car] >> 8;
            carState[56 + car] = car << 8;
            carState[car] = 0;
            carState[7 + car] = 0;
            carState[14 + car] = 0;
            carState[91 + car] = 4;
            carState[105 + car] = car;
            carState[98 + car] = -1;
            carHit[car] = false;
            carHitPrev[car] = false;
            // Power is 110 minus a gap that grows for lower car numbers, on difficulty 0 and on
            // earlier levels. Car 6 on difficulty 1 at level 8 gets 110 - 0 - 0 - 0 - 5 = 105; car
            // 0, the player, is then set to 110.
            carState[119 + car] = 110 - (6 - car) * 5 - (1 - difficulty) * 6 - ((8 - levelIndex) * 3 >> 1) - 5;
        }
        carState[105] = 0;
        carState[119] = 110;
        lastCollisionTime = 0;
        // One x,y byte pair per sprite frame, indexed like carOffsets.
        headOffsets = loadByteBlock(1, 0, 34, null);
    }

    /**
     * Advances the race by frameDelta. It reads steering from held keys, eases the camera drift,
     * and runs fixed physics steps for every car: tile collisions, driving forces and car-to-car
     * pushes. Afterwards it spawns dust, records finishes and picks each car's animation state.
     */
    private static void updateCars() {
        int steerX = 0;
        int steerY = 0;
        // Steering combines key lists and single codes. Codes 99, 101, 105 and 107 each count
        // toward two directions, acting as diagonals.
        if (isKeyHeld(131093) || isKeyHeld(101) || isKeyHeld(99)) {
            steerY--;
        }
        if (isKeyHeld(131095) || isKeyHeld(107) || isKeyHeld(105)) {
            steerY++;
        }
        if (isKeyHeld(131089) || isKeyHeld(101) || isKeyHeld(107)) {
            steerX++;
        }
        if (isKeyHeld(131091) || isKeyHeld(99) || isKeyHeld(105)) {
            steerX--;
        }
        for (int car = 0; car < 7; car++) {
            carState[112 + car] = carState[21 + car];
        }
        // The drift target is -176 with no horizontal steering, 0 steering right and -352 steering
        // left. Each frame moves an eighth of the way, so from 0 toward -176 the drift becomes
        // -22.
        int targetDriftX = (steerX - 1) * 176;
        int targetDriftY = steerY * 220;
        cameraDriftX = cameraDriftX * 7 + targetDriftX >> 3;
        cameraDriftY = cameraDriftY * 7 + targetDriftY >> 3;
        physicsAccumulator += frameDelta;
        // Fixed physics steps of 30 ms.
        while (physicsAccumulator > 30) {
            // Leftover time under 30 ms carries into the next frame: a 100 ms frame runs three
            // steps and keeps 10 ms.
            physicsAccumulator -= 30;
            for (int car = 0; car < 7; car++) {
                // Crashed cars (state 5) skip physics until they respawn.
                if (carState[91 + car] != 5) {
                    int tileY = carState[42 + car] >> 8;
                    int tileX = carState[35 + car] >> 8;
                    int moveX = 0;
                    int moveY = 0;
                    // Above 8192 on an axis, the car looks one tile ahead in that direction for
                    // steering.
                    if (carState[21 + car] > 8192) {
                        moveX = 1;
                    }
                    if (carState[21 + car] < -8192) {
                        moveX = -1;
                    }
                    if (carState[28 + car] > 8192) {
                        moveY = 1;
                    }
                    if (carState[28 + car] < -8192) {
                        moveY = -1;
                    }
                    int nextX = tileX + moveX;
                    int nextY = tileY + moveY;
                    int tileType = tileTypes[tileAt(tileX, tileY)];
                    // Both tile coordinates changed in one step, which is a diagonal move. If
                    // either corner tile between the old and new tile is type 3, the car crashes.
                    if (tileX != carState[63 + car] && tileY != carState[70 + car]) {
                        int typeA = tileTypes[tileAt(tileX, carState[70 + car])];
                        int typeB = tileTypes[tileAt(carState[63 + car], tileY)];
                        if (typeA == 3 || typeB == 3) {
                            carState[91 + car] = 5;
                            carState[56 + car] = raceClock;
                        }
                    } else if (tileType == 3) {
                        // Entering a type-3 tile along one axis: side is 1 when coming from above
                        // or the left, 0 from below or the right. A hit under 10000 on that axis
                        // bounces the car back inside its previous tile, 20 units in from the edge
                        // it hit, and zeroes that axis; faster hits crash.
                        int vertical = 0;
                        int side = 1;
                        if (tileY > carState[70 + car]) {
                            vertical = 1;
                            side = 1;
                        } else if (tileY < carState[70 + car]) {
                            vertical = 1;
                            side = 0;
                        } else if (tileX > carState[63 + car]) {
                            vertical = 0;
                            side = 1;
                        } else if (tileX < carState[63 + car]) {
                            vertical = 0;
                            side = 0;
                        }
                        if (vertical == 0 && absInt(carState[21 + car]) < 10000) {
                            if (car == 0) {
                                vibrate(150);
                                spawnEffects(2, carState[35], carState[42], carState[21] * 3, carState[28] * 3);
                            }
                            carState[35 + car] = (carState[63 + car] << 8) + 20 + side * 215;
                            carState[21 + car] = 0;
                            tileX = carState[63 + car];
                        } else if (vertical == 1 && absInt(carState[28 + car]) < 10000) {
                            if (car == 0) {
                                vibrate(150);
                                spawnEffects(2, carState[35], carState[42], carState[21] * 3, carState[28] * 3);
                            }
                            carState[42 + car] = (carState[70 + car] << 8) + 20 + side * 215;
                            carState[28 + car] = 0;
                            tileY = carState[70 + car];
                        } else {
                            carState[91 + car] = 5;
                            carState[56 + car] = raceClock;
                            if (car == 0) {
                                vibrate(300);
                                playSound(9, 1);
                                spawnEffects(6, carState[35], carState[42], carState[21] * 3, carState[28] * 3);
                            } else {
                                spawnEffects(4, carState[35 + car], carState[42 + car], carState[21 + car] * 3, carState[28 + car] * 3);
                            }
                        }
                    } else if (tileType == 1) {
                        // Type-1 tiles cap each axis at 4096, a quarter of the 16384 maximum.
                        if (carState[21 + car] > 4096) {
                            carState[21 + car] = 4096;
                        }
                        if (carState[21 + car] < -4096) {
                            carState[21 + car] = -4096;
                        }
                        if (carState[28 + car] > 4096) {
                            carState[28 + car] = 4096;
                        }
                        if (carState[28 + car] < -4096) {
                            carState[28 + car] = -4096;
                        }
                    } else {
                        // Remember the last safe position for respawning.
                        // The respawn point moves only after more than 512 units (2 tiles,
                        // Manhattan distance) of travel.
                        if (absInt(carState[77 + car] - carState[35 + car]) + absInt(carState[84 + car] - carState[42 + car]) > 512) {
                            // The new respawn point.
                            carState[77 + car] = carState[35 + car];
                            carState[84 + car] = carState[42 + car];
                        }
                    }
                    // The tile at the end of this step is remembered for next step's edge tests.
                    carState[63 + car] = tileX;
                    carState[70 + car] = tileY;
                    int accelX;
                    int accelY;
                    // The player accelerates along the steering. Computer cars read the direction
                    // map at the look-ahead tile, falling back to their own tile when that entry
                    // is below 1 or the tile is type 3 or 1.
                    if (car == 0) {
                        accelX = steerX;
                        accelY = steerY;
                    } else {
                        int direction = directionAt(nextX, nextY);
                        int nextType = tileTypes[tileAt(nextX, nextY)];
                        if (direction < 1 || nextType == 3 || nextType == 1) {
                            direction = directionAt(tileX, tileY);
                        }
                        // The low two bits give x and the next two give y, with 1 meaning +1 and 2
                        // meaning -1: direction 9 is x +1, y -1.
                        if ((accelX = direction % 4) == 2) {
                            accelX = -1;
                        }
                        if ((accelY = direction >> 2) == 2) {
                            accelY = -1;
                        }
                        // With no vertical direction, computer cars push against vertical speed
                        // above 2048 to settle back onto their line.
                        if (accelY == 0) {
                            if (carState[28 + car] > 2048) {
                                accelY = -1;
                            } else if (carState[28 + car] < -2048) {
                                accelY = 1;
                            }
                        }
                        // Cars with a finish place coast without driving force.
                        if (carState[98 + car] != -1) {
                            accelX = 0;
                            accelY = 0;
                        }
                    }
                    int signX = 0;
                    if (carState[21 + car] > 0) {
                        signX = 1;
                    } else if (carState[21 + car] < 0) {
                        signX = -1;
                    }
                    int signY = 0;
                    if (carState[28 + car] > 0) {
                        signY = 1;
                    } else if (carState[28 + car] < 0) {
                        signY = -1;
                    }
                    // Driving force is (power - 4) * 2 across and * 4 vertically, reduced by |vx|
                    // / 512 when pushing the way the car already moves. Power 110 from rest gives
                    // 212 and 424.
                    int powerX = carState[119 + car] - 4 << 1;
                    if (signX == accelX) {
                        powerX -= absInt(carState[21 + car] >> 9);
                    }
                    if (powerX < 0) {
                        powerX = 0;
                    }
                    int powerY = carState[119 + car] - 4 << 2;
                    if (signY == accelY) {
                        powerY -= absInt(carState[21 + car] >> 9);
                    }
                    if (powerY < 0) {
                        powerY = 0;
                    }
                    // The player's horizontal speed changes only while an x key is held, so it
                    // keeps its speed otherwise. Computer cars always apply force and drag.
                    if (car == 0) {
                        if (accelX != 0) {
                            carState[21] += accelX * powerX;
                            // Drag is a constant 16 against the previous direction plus 1/64 of
                            // the speed. A sign change in this step is cut to 0, so reversing
                            // takes at least two steps.
                            carState[21] -= (signX << 4) + (carState[21] >> 6);
                            if (signX == -1 && carState[21] > 0) {
                                carState[21] = 0;
                            }
                            if (signX == 1 && carState[21] < 0) {
                                carState[21] = 0;
                            }
                            // Speed is capped at ±16384.
                            if (carState[21] > 16384) {
                                carState[21] = 16384;
                            }
                            if (carState[21] < -16384) {
                                carState[21] = -16384;
                            }
                        }
                    } else {
                        carState[21 + car] += accelX * powerX;
                        carState[21 + car] -= (signX << 4) + (carState[21 + car] >> 6);
                        if (signX == -1 && carState[21 + car] > 0) {
                            carState[21 + car] = 0;
                        }
                        if (signX == 1 && carState[21 + car] < 0) {
                            carState[21 + car] = 0;
                        }
                        if (carState[21 + car] > 16384) {
                            carState[21 + car] = 16384;
                        }
                        if (carState[21 + car] < -16384) {
                            carState[21 + car] = -16384;
                        }
                    }
                    carState[28 + car] += accelY * powerY;
                    carState[28 + car] -= (signY << 4) + (carState[28 + car] >> 6);
                    if (signY == -1 && carState[28 + car] > 0) {
                        carState[28 + car] = 0;
                    }
                    if (signY == 1 && carState[28 + car] < 0) {
                        carState[28 + car] = 0;
                    }
                    if (carState[28 + car] > 16384) {
                        carState[28 + car] = 16384;
                    }
                    if (carState[28 + car] < -16384) {
                        carState[28 + car] = -16384;
                    }
                    // Position moves by velocity / 512 per step: at the 16384 cap that is 32
                    // units, an eighth of a tile per 30 ms.
                    carState[35 + car] += carState[21 + car] >> 9;
                    carState[42 + car] += carState[28 + car] >> 9;
                }
            }
            // Car-to-car collisions.
            for (int first = 0; first < 7; first++) {
                for (int second = first + 1; second < 7; second++) {
                    // Cars touch when they are within 160 units across and 96 vertically and
                    // neither has crashed.
                    if (carState[91 + first] < 5 && carState[91 + second] < 5 && absInt(carState[35 + first] - carState[35 + second]) < 160
                            && absInt(carState[42 + first] - carState[42 + second]) < 96) {
                        carHit[first] = true;
                        carHit[second] = true;
                        int x1 = carState[35 + first];
                        int y1 = carState[42 + first];
                        int x2 = carState[35 + second];
                        int y2 = carState[42 + second];
                        // While they overlap, both cars are pushed 16 units apart on both axes
                        // every step.
                        if (x1 < x2) {
                            carState[35 + first] -= 16;
                            carState[35 + second] += 16;
                        } else {
                            carState[35 + first] += 16;
                            carState[35 + second] -= 16;
                        }
                        if (y1 < y2) {
                            carState[42 + first] -= 16;
                            carState[42 + second] += 16;
                        } else {
                            carState[42 + first] += 16;
                            carState[42 + second] -= 16;
                        }
                        // The velocity exchange runs only on the first frame of contact;
                        // carHitPrev holds the previous frame's contacts.
                        if (!carHitPrev[first] && !carHitPrev[second]) {
                            // When the player is involved, sound, dust and vibration fire at most
                            // once per 300 ms.
                            if ((first == 0 || second == 0) && frameTime - lastCollisionTime > 300) {
                                lastCollisionTime = frameTime;
                                playSound(4, 1);
                                spawnEffects(4, carState[35], carState[42], carState[21] * 3, carState[28] * 3);
                                vibrate(100);
                            }
                            int vx1 = carState[21 + first];
                            int vy1 = carState[28 + first];
                            int vx2 = carState[21 + second];
                            int vy2 = carState[28 + second];
                            // Since vx1 and carState[21 + first] are the same value, deltaX1 =
                            // 2*(vx2 - vx1). Each delta is scaled by weight / 64, where the weight
                            // is 64 plus the other car's power minus the car's own, but at least
                            // 8. With equal power, speeds 1000 and 0 become -1000 and 2000.
                            int deltaX1 = (vx2 << 1) - vx1 - carState[21 + first];
                            int deltaY1 = (vy2 << 1) - vy1 - carState[28 + first];
                            int deltaX2 = (vx1 << 1) - vx2 - carState[21 + second];
                            int deltaY2 = (vy1 << 1) - vy2 - carState[28 + second];
                            int weightSecond = carState[119 + first] - carState[119 + second];
                            int weightFirst = -weightSecond;
                            weightFirst += 64;
                            weightSecond += 64;
                            if (weightFirst < 8) {
                                weightFirst = 8;
                            }
                            if (weightSecond < 8) {
                                weightSecond = 8;
                            }
                            carState[21 + first] += deltaX1 * weightFirst >> 6;
                            carState[28 + first] += deltaY1 * weightFirst >> 6;
                            carState[21 + second] += deltaX2 * weightSecond >> 6;
                            carState[28 + second] += deltaY2 * weightSecond >> 6;
                        }
                    }
                }
            }
        }
        // After physics, cars within 1024 units (Manhattan) of the player may raise dust, more
        // likely the larger their change in x speed. A car passing x 34560 takes the next finish
        // place.
        for (int car = 0; car < 7; car++) {
            int distance = absInt(carState[35 + car] - carState[35]) + absInt(carState[42 + car] - carState[42]);
            int speedChange = absInt(carState[112 + car] - carState[21 + car]);
            // nextRandom % (16*frameDelta + 1) < change: a change of 200 in a 20 ms frame passes
            // with odds of about 200 in 321.
            if (distance < 1024 && speedChange > 0 && nextRandom() % ((frameDelta << 4) + 1) < speedChange) {
                spawnEffects(1, carState[35 + car], carState[42 + car], carState[21 + car], carState[28 + car]);
            }
            if (carState[98 + car] == -1 && carState[35 + car] > 34560) {
                carState[98 + car] = finishCounter;
                finishCounter++;
                // In mode 1, options[12] is cleared once two cars have finished.
                if (gameMode != 0 && finishCounter == 3) {
                    options[12] = 0;
                }
            }
        }
        for (int car = 0; car < 7; car++) {
            carHitPrev[car] = carHit[car];
            carHit[car] = false;
            // Vertical speed counts half toward the speed used for animation.
            int speed = absInt(carState[21 + car]) + absInt(carState[28 + car] >> 1);
            // A crashed car bounces: carState[14] is a height offset of t*t/16384 - t/16 over
            // crash time t, negative (upward) at first and reaching 20 at t 1280. Past 18, more
            // smoke spawns and the timer restarts; more than 1 s later the car respawns at its
            // saved point.
            if (carState[91 + car] == 5) {
                int crashTime = raceClock - carState[56 + car];
                if (carState[14 + car] > 18) {
                    if (raceClock - carState[56 + car] > 1000) {
                        carState[35 + car] = carState[77 + car];
                        carState[42 + car] = carState[84 + car];
                        carState[63 + car] = carState[35 + car] >> 8;
                        carState[70 + car] = carState[42 + car] >> 8;
                        carState[91 + car] = 4;
                        carState[21 + car] = 0;
                        carState[28 + car] = 0;
                    }
                } else {
                    carState[14 + car] = (crashTime * crashTime >> 14) - (crashTime >> 4);
                    // The wreck drifts with its old velocity, moving velocity * 3t / 65536 units.
                    carState[car] = carState[21 + car] * crashTime * 3 >> 16;
                    carState[7 + car] = carState[28 + car] * crashTime * 3 >> 16;
                    if (carState[14 + car] > 18) {
                        spawnEffects(6, carState[35 + car] + carState[car], carState[42 + car] + carState[7 + car] - 128, carState[21 + car] * 3,
                                carState[28 + car] * 3);
                        spawnEffects(6, carState[35 + car] + carState[car], carState[42 + car] + carState[7 + car] - 128, carState[21 + car] * 3,
                                carState[28 + car] * 3);
                        carState[56 + car] = raceClock;
                    }
                }
            } else {
                carState[car] = 0;
                carState[7 + car] = 0;
                carState[14 + car] = 0;
                // Below speed 256 a car idles: state 0 for 1 s after stopping from states 1 or 2,
                // then 3 until 1.5 s, then 4.
                if (speed < 256) {
                    if (carState[91 + car] == 1 || carState[91 + car] == 2) {
                        carState[56 + car] = raceClock;
                    }
                    if (raceClock - carState[56 + car] < 1000) {
                        carState[91 + car] = 0;
                    } else if (raceClock - carState[56 + car] < 1500) {
                        carState[91 + car] = 3;
                    } else {
                        carState[91 + car] = 4;
                    }
                } else if (carState[91 + car] == 4) {
                    carState[91 + car] = 3;
                } else if (speed >= 10000 && carState[21 + car] >= 0) {
                    if (carState[91 + car] != 2) {
                        carState[56 + car] = 0;
                    }
                    carState[91 + car] = 2;
                    speed -= 5000;
                } else {
                    if (carState[91 + car] != 1) {
                        carState[56 + car] = 0;
                    }
                    carState[91 + car] = 1;
                }
                // The timer grows by frameDelta * speed * 3 / 16384, so faster cars animate
                // faster; drawCars takes it >> 7 to choose a frame.
                carState[56 + car] += frameDelta * speed * 3 >> 14;
            }
            // A car past x 35840, the end of the 140-tile map, wraps back to 0.
            if (carState[35 + car] > 35840) {
                carState[35 + car] = 0;
            }
        }
    }

    /**
     * Selection sort of the draw order carState[49..55] by y position, top first, so lower cars
     * are drawn over higher ones.
     */
    private static void sortCars() {
        // Order cars by vertical position for drawing.
        for (int i = 0; i < 7; i++) {
            carState[49 + i] = i;
        }
        for (int i = 0; i < 7; i++) {
            int lowest = carState[42 + carState[49 + i]];
            int lowestIndex = i;
            for (int j = i + 1; j < 7; j++) {
                if (carState[42 + carState[49 + j]] < lowest) {
                    lowest = carState[42 + carState[49 + j]];
                    lowestIndex = j;
                }
            }
            if (lowestIndex != i) {
                int swap = carState[49 + i];
                carState[49 + i] = carState[49 + lowestIndex];
                carState[49 + lowestIndex] = swap;
            }
        }
    }

    /**
     * Draws cars in sorted order. Each gets a body frame from its animation state via spriteIds
     * and carOffsets, and a head sprite placed with headOffsets. Other cars with power 95 or more
     * draw sprite 59 or 60 instead. Every car then gets its driver sprite 7 + car, sprite 61
     * underneath while crashed, and sprite 58 above the championship leader.
     */
    private static void drawCars() {
        for (int i = 0; i < 7; i++) {
            int car = carState[49 + i];
            int frame = 0;
            switch (carState[91 + car]) {
                case 0:
                    frame = 0;
                    break;
                case 1:
                    // Running frames 3 to 9 and fast frames 10 to 16 advance every 128 timer
                    // units, offset by car number so cars are out of step.
                    frame = ((carState[56 + car] >> 7) + car) % 7 + 3;
                    break;
                case 2:
                    frame = ((carState[56 + car] >> 7) + car) % 7 + 10;
                    break;
                case 3:
                    frame = 1;
                    break;
                case 4:
                    frame = 2;
                    break;
                case 5:
                    frame = 0;
                    break;
                default:
                    break;
            }
            // World to screen: (position - scroll) * 32 / 256 px, plus 8 px down.
            int screenX = (carState[35 + car] - scrollX) * 32 >> 8;
            int screenY = ((carState[42 + car] - scrollY) * 32 >> 8) + 8;
            byte sprite = spriteIds[frame];
            int offsetIndex = sprite * 2;
            byte offsetX = carOffsets[offsetIndex];
            byte offsetY = carOffsets[offsetIndex + 1];
            int driver = car;
            if (car > 6) {
                driver = 6;
            }
            if (carState[91 + car] == 5) {
                drawSprite(61, screenX + (carState[car] * 32 >> 8), screenY - offsetY + 2 + (carState[7 + car] * 32 >> 8) + 23, 33, 0);
            }
            if (carState[119 + driver] >= 95 && driver != 0) {
                offsetY = 30;
                drawSprite(59 + sprite % 2, screenX - 25, screenY, 36, 0);
            } else {
                drawSprite(19 + sprite, screenX - offsetX, screenY, 36, 0);
                drawSprite(43, screenX - offsetX + headOffsets[offsetIndex], screenY - getImageHeight(19 + sprite) + headOffsets[offsetIndex + 1], 36, 0);
            }
            if (carState[14 + car] > 18) {
                // Driver slot 7 replaces the driver sprite while the crash bounce is high.
                driver = 7;
            }
            drawSprite(7 + driver, screenX + (carState[car] * 32 >> 8), screenY - offsetY + 2 + (carState[7 + car] * 32 >> 8) + carState[14 + car], 33, 0);
            if (driver == leaderCar) {
                drawSprite(58, screenX + (carState[car] * 32 >> 8), screenY - offsetY + 2 + (carState[7 + car] * 32 >> 8) + carState[14 + car] - 60 - 2, 33, 0);
            }
        }
    }

    /**
     * Counts how many 63-px rows fit between y 57 and the limit above the soft keys. It then
     * scrolls so the player's row (car 0) is the last visible row when it would otherwise lie
     * below.
     */
    private static void initResultsScroll(int mode) {
        int y = 57;
        int rows = 0;
        while (y < 219 - getFontHeight(0) - 60) {
            y += 63;
            rows++;
        }
        int playerRow = 0;
        for (int i = 0; i < 7; i++) {
            int car;
            if (mode == 0) {
                car = raceOrder[i];
            } else {
                car = championshipOrder[i];
            }
            if (car == 0) {
                playerRow = i;
            }
        }
        resultsVisible = rows;
        resultsScroll = playerRow - resultsVisible + 1;
        if (resultsScroll < 0) {
            resultsScroll = 0;
        }
    }

    /**
     * Clamped to 0..7-resultsVisible.
     */
    private static void scrollResults(int delta) {
        resultsScroll += delta;
        if (resultsScroll < 0) {
            resultsScroll = 0;
        }
        // At most 7 - resultsVisible, so the last page ends on the seventh row.
        if (resultsScroll >= 7 - resultsVisible) {
            resultsScroll = 7 - resultsVisible;
        }
    }

    /**
     * Mixes two RGB colours per channel, with amount/256 parts of to: amount 128 gives the
     * midpoint. Callers pass band*16, so 0 to 224.
     */
    private static int blendColor(int from, int to, int amount) {
        int inverse = 256 - amount;
        return ((from & 0xff) * inverse + (to & 0xff) * amount >> 8) + ((from >> 8 & 0xff) * inverse + (to >> 8 & 0xff) * amount >> 8 << 8)
                + ((from >> 16 & 0xff) * inverse + (to >> 16 & 0xff) * amount >> 8 << 16);
    }

    /**
     * Fills the screen with 15 bands blending between the two colours, then draws three 1-px lines
     * from y 46, 3 px apart. altPalette picks the line colour and is cleared after each call, so
     * it applies to one draw.
     */
    private static void drawBackgroundBands() {
        int top = 16121856;
        int bottom = 10485760;
        if (altPalette) {
            top = 16121856;
            bottom = 10485760;
        }
        for (int band = 0; band < 15; band++) {
            int y0 = band * 220 >> 4;
            int y1 = (band + 1) * 220 >> 4;
            int color = blendColor(top, bottom, band << 4);
            currentGraphics.setColor(color);
            currentGraphics.fillRect(0, y0, 176, y1);
        }
        int y = 46;
        if (altPalette) {
            currentGraphics.setColor(16777215);
        } else {
            currentGraphics.setColor(16732192);
        }
        for (int i = 0; i < 3; i++) {
            currentGraphics.fillRect(0, y, 176, 1);
            y += 3;
        }
        altPalette = false;
    }

    private static void drawResults(int mode) {
        // mode 0: single race results, mode 1: championship standings.
        if (mode == 1) {
            // Standings draw with altPalette for white lines.
            altPalette = true;
        }
        drawBackgroundBands();
        currentGraphics.setColor(16777215);
        String title;
        if (mode == 1) {
            // Standings use strings[48 + levelSelect] and a race uses strings[99 + levelIndex %
            // 9], the same strings drawGame shows on the map screen.
            title = strings[48 + levelSelect];
        } else {
            title = strings[99 + levelIndex % 9];
        }
        drawText(1025, title, 88, 13, 17);
        int row = resultsScroll;
        int y = 57;
        int lineHeight = getFontHeight(1024);
        if (mode == 1 && row == 0) {
            drawSprite(58, 45, 54, 33, 0);
        }
        while (y < 219 - getFontHeight(0) - 60 && row < 7) {
            int car;
            if (mode == 0) {
                car = raceOrder[row];
            } else {
                car = championshipOrder[row];
            }
            String place = new StringBuffer().append(row + 1).append('.').toString();
            int textY = y + 60 - getFontHeight(1024);
            // The player's row blinks with a highlight bar.
            if (car == 0 && blinkOn) {
                currentGraphics.setColor(16715792);
                currentGraphics.fillRect(0, y - 1, 176, 63);
            }
            currentGraphics.setColor(16752640);
            outlineColor = 0;
            drawText(1024, place, 2, textY, 20);
            drawSprite(7 + car, 15, y, 20, 0);
            int nameColor = 16752640;
            if (mode == 1) {
                nameColor = 16777215;
            }
            currentGraphics.setColor(nameColor);
            outlineColor = 0;
            drawText(1024, strings[57 + car], 80, textY, 20);
            int pointsX = 176 - lineHeight;
            int points;
            if (mode == 0) {
                // A race shows this stage's points; standings show the totals kept in
                // racePoints[21..27].
                points = racePoints[stageIndex * 7 + car];
            } else {
                points = racePoints[21 + car];
            }
            String pointsText = new StringBuffer().append(points).toString();
            currentGraphics.setColor(16777215);
            outlineColor = 0;
            drawText(1024, pointsText, pointsX, textY, 17);
            row++;
            y += 63;
            currentGraphics.setColor(16121856);
            if (mode == 1) {
                currentGraphics.setColor(14737632);
            }
            currentGraphics.fillRect(0, y - 2, 176, 1);
        }
        boolean up = false;
        boolean down = false;
        if (resultsScroll > 0) {
            up = true;
        }
        if (resultsScroll < 7 - resultsVisible) {
            down = true;
        }
        drawScrollArrows(up, down);
    }

    /**
     * mapPoints holds 9 points, three per cup, drawn offset by (11, 55). Lines join points within
     * a cup only, since i%3 skips the join from the previous cup.
     */
    private static void drawMap(int cup, int point) {
        drawBackgroundBands();
        int prevX = 0;
        int prevY = 0;
        // step is point's position within the selected cup: 0 for its first point, which is then
        // drawn with sprite 3.
        int step = point - cup * 3;
        for (int i = 0; i < 9; i++) {
            int x = mapPoints[i * 2] + 11;
            int y = mapPoints[i * 2 + 1] + 55;
            if (i < cup * 3 + 3 && i >= cup * 3) {
                currentGraphics.setColor(16776960);
            } else {
                currentGraphics.setColor(8939110);
            }
            if (i % 3 != 0) {
                currentGraphics.drawLine(x, y, prevX, prevY);
            }
            prevX = x;
            prevY = y;
        }
        for (int i = 0; i < 9; i++) {
            int sprite = 0;
            short x = mapPoints[i * 2];
            short y = mapPoints[i * 2 + 1];
            if (i < cup * 3 + 3 && i >= cup * 3) {
                sprite = 1;
            }
            if (point == i && step == 0) {
                sprite = 2;
            }
            // Points of a cup whose previous cup has not been won use sprite 5.
            if (cup > 0 && options[5 + cup - 1] == 0 && sprite == 1) {
                sprite = 4;
            }
            drawSprite(1 + sprite, 11 + x, 55 + y, 3, 0);
        }
        if (step > 0) {
            // Animate the marker moving from the previous point to the current one.
            if (point != lastMapPoint) {
                // A new target restarts the marker animation.
                markerStartTime = frameTime;
            }
            // The marker slides from the previous point to point over 2048 ms, blinking every 256
            // ms until it arrives. Halfway, at 1024, it sits at the average of the two positions.
            int progress = frameTime - markerStartTime;
            int blink = (frameTime >> 8) % 2;
            if (progress > 2048) {
                progress = 2048;
                blink = 0;
            }
            int remaining = 2048 - progress;
            drawSprite(3 + blink, 11 + (mapPoints[point * 2] * progress + mapPoints[point * 2 - 2] * remaining >> 11),
                    55 + (mapPoints[point * 2 + 1] * progress + mapPoints[point * 2 - 1] * remaining >> 11), 3, 0);
            lastMapPoint = point;
            return;
        }
        lastMapPoint = -1;
    }

    /**
     * Fifteen effect slots; a start time of -65536 marks a slot as free.
     */
    private static void initEffects() {
        effectX = new int[15];
        effectY = new int[15];
        effectDX = new int[15];
        effectDY = new int[15];
        effectTimes = new int[15];
        for (int i = 0; i < 15; i++) {
            effectTimes[i] = -65536;
        }
    }

    /**
     * Returns the first free slot, else the slot with the latest start time, which is then
     * overwritten.
     */
    private static int findFreeEffect() {
        int chosen = 0;
        int latest = -1000;
        for (int i = 0; i < 15; i++) {
            int time;
            if ((time = effectTimes[i]) == -65536) {
                return i;
            }
            if (time > latest) {
                latest = time;
                chosen = i;
            }
        }
        return chosen;
    }

    /**
     * Starts count particles, at most 15, scattered from -count*16 to count*16 - 1 units around
     * (x, y). Starts are 80 ms apart and backdated 300 ms, so the first shows at once and the
     * fifth 20 ms later.
     */
    private static void spawnEffects(int count, int x, int y, int dx, int dy) {
        if (count > 15) {
            count = 15;
        }
        int now = raceClock;
        for (int i = 0; i < count; i++) {
            int slot = findFreeEffect();
            effectTimes[slot] = now + i * 80 - 300;
            effectX[slot] = x + nextRandom() % (count * 32) - (count * 32 >> 1);
            effectY[slot] = y + nextRandom() % (count * 32) - (count * 32 >> 1);
            effectDX[slot] = dx;
            effectDY[slot] = dy;
        }
    }

    /**
     * A particle lives 1200 ms after its start. Its frame is |age - 600| / 200 capped at 2, so it
     * falls to 0 at 600 ms and rises again. Positions drift by velocity plus random jitter of up
     * to ±32 << 10, scaled by frameDelta / 65536, and are drawn at even pixels with a one-pixel
     * wobble from frameCounter.
     */
    private static void drawEffects() {
        int jitterY = frameCounter & 1;
        int jitterX = frameCounter >> 1 & 1;
        for (int i = 0; i < 15; i++) {
            int start;
            if ((start = effectTimes[i]) != -65536) {
                int age;
                if ((age = raceClock - start) > 1200) {
                    effectTimes[i] = -65536;
                } else if (age > 0) {
                    int frame = absInt(age - 600) / 200;
                    int screenX = (effectX[i] - scrollX) * 32 >> 8;
                    int screenY = (effectY[i] - scrollY) * 32 >> 8;
                    effectX[i] += ((nextRandom() % 64 - 32 << 10) + effectDX[i]) * frameDelta >> 16;
                    effectY[i] += ((nextRandom() % 64 - 32 << 10) + effectDY[i]) * frameDelta >> 16;
                    if (frame > 2) {
                        frame = 2;
                    }
                    drawSprite(55 + frame, (screenX & 0xfffffe) + jitterX, (screenY & 0xfffffe) + jitterY, 3, 0);
                }
            }
        }
    }

    /**
     * Row 0 scores 10000 and each lower row 1000 less.
     */
    private static int scoreForRank(int rank) {
        return 10000 - 1000 * rank;
    }

    /**
     * Rows 0 to 6 use strings 63 down to 57, the car names drawResults shows; rows 7 to 9 use
     * strings 54 to 56.
     */
    private static String rankName(int rank) {
        if (rank < 7) {
            return strings[63 - rank];
        }
        return strings[54 + rank - 7];
    }

    private static int defaultRank() {
        return -1;
    }

    /**
     * Mode 0 plays a cup of three races, selected by selection; mode 1 runs level after level with
     * a seed, starting at level selection.
     */
    private static void setGameMode(int mode, int selection) {
        gameMode = mode;
        levelSelect = selection;
    }

    private static void setDifficulty(int level) {
        difficulty = level;
    }

    /**
     * Builds the tile type table indexed by map value: updateCars caps speed on type 1, bounces or
     * crashes on type 3, and lets other types set respawn points. It resets race flags, allocates
     * the result tables, then loads start positions, sprite tables and map points from b0 and nine
     * 140x20 tile and direction maps.
     */
    private static void initRaceData() {
        int[] types = new int[25];
        types[0] = 3;
        types[1] = 2;
        types[7] = 3;
        types[8] = 1;
        types[9] = 2;
        types[10] = 1;
        types[11] = 2;
        types[13] = 3;
        types[14] = 3;
        types[15] = 2;
        types[16] = 3;
        types[17] = 2;
        types[18] = 2;
        types[19] = 3;
        types[20] = 2;
        types[21] = 3;
        types[22] = 3;
        types[23] = 3;
        types[24] = 3;
        tileTypes = types;
        messagePaged = false;
        carsInitialized = false;
        lastNoticeTime = 0;
        lastTipTime = 0;
        tipLine = 0;
        tipPageLines = -1;
        cheatProgress = 0;
        cheatsEnabled = false;
        lastMapPoint = -1;
        markerStartTime = 0;
        altPalette = false;
        introStartTime = -1;
        tipsEnabled = false;
        racePositions = new int[28];
        racePoints = new int[28];
        raceOrder = new int[7];
        championshipOrder = new int[7];
        initEffects();
        // Block b0 is packed: carXs in bytes 0..19 (10 shorts), carYs in 20..39, spriteIds in
        // 40..56 (17 bytes), carOffsets in 57..90 (17 pairs), mapPoints in 91..126 (9 x,y
        // pairs).
        carXs = loadShortBlock(0, 0, 20, null);
        carYs = loadShortBlock(0, 20, 20, null);
        mapPoints = loadShortBlock(0, 91, 36, null);
        spriteIds = loadByteBlock(0, 40, 17, null);
        carOffsets = loadByteBlock(0, 57, 34, null);
        tileMap = null;
        directionMap = null;
        try {
            int set = 0;
            for (int file = 0; file < 3; file++) {
                // Sets 0 to 2 come from b4, 3 to 5 from b3 and 6 to 8 from b2. Each set is a tile
                // map followed by its direction map.
                if (file == 0) {
                    openResource("b4", 0L);
                } else if (file == 1) {
                    openResource("b3", 0L);
                } else {
                    openResource("b2", 0L);
                }
                for (int i = 0; i < 3; i++) {
                    tileSets[set] = new byte[2800];
                    directionSets[set] = new byte[2800];
                    readFully(0, 2800, tileSets[set]);
                    readFully(0, 2800, directionSets[set]);
                    set++;
                }
                closeResource();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Prepares a new game. It loads race sounds and images, frees the palettes, loads the race
     * strings and clears all points. Mode 0 opens cup levelSelect at its first level on the map
     * screen. Mode 1 builds the seed from options 14 to 17 or takes the current time, then starts
     * at the chosen level with a paged message.
     */
    private static void startLevel() {
        lastCountdown = -1;
        sparkleType = 0;
        nextSparkleTime = 0;
        sparkleSide = 0;
        quitRequested = false;
        loadSoundGroup(1);
        loadImageGroup(4);
        loadImageGroup(2);
        unloadPalettes();
        loadStrings(3);
        for (int i = 0; i < racePoints.length; i++) {
            racePositions[i] = 0;
            racePoints[i] = 0;
        }
        leaderCar = -1;
        if (gameMode == 0) {
            worldIndex = levelSelect + 1;
            stageIndex = 0;
            levelIndex = levelSelect * 3;
            initLevel();
        } else {
            if (seedFromOptions) {
                // Each option byte holds a seed byte minus 128 (see initLevel), so adding 128
                // restores it: a stored 72 gives 200. << binds looser than + and | looser still.
                seed = options[14] + 128 << 24 | options[15] + 128 << 16 | options[16] + 128 << 8 | options[17] + 128;
            } else {
                seed = currentTimeSeconds();
            }
            levelIndex = levelSelect;
            // worldIndex runs 2, 3, 1 for levels 0-8, 9-17 and 18-26.
            worldIndex = (1 + levelIndex / 9) % 3;
            worldIndex++;
            levelSelect = 0;
            initLevel();
            if (seedFromOptions) {
                showDialog(strings[98], true, -1, 2);
            } else {
                showDialog(strings[85], true, -1, 2);
            }
        }
        System.gc();
    }

    /**
     * Sets up one race on levelIndex: map, cars, camera drift and finish counter. Mode 0 opens on
     * the map screen (state 1) with the clock held. Mode 1 goes straight to the countdown (state
     * 2) and saves level and seed in options so the run can be continued.
     */
    private static void initLevel() {
        pickTileSet();
        initCars();
        resetKeys();
        cameraDriftX = 0;
        cameraDriftY = 0;
        lastPosition = 6;
        finishCounter = 1;
        lastScreenState = -1;
        stopAllSounds();
        if (gameMode == 0) {
            screenState = 1;
            inCutscene = true;
        } else {
            screenState = 2;
            inCutscene = false;
            // Level + 1 is stored, so 0 can mean no saved run.
            options[12] = (byte) (levelIndex + 1);
            options[14] = (byte) ((seed >> 24) - 128);
            options[15] = (byte) ((seed >> 16 & 0xff) - 128);
            options[16] = (byte) ((seed >> 8 & 0xff) - 128);
            options[17] = (byte) ((seed & 0xff) - 128);
        }
        // Countdown seconds are measured on raceClock from here.
        startTimeMs = raceClock;
        sortCars();
        messageDuration = -1;
        messageOpen = false;
        saveOptions();
    }

    private static void requestQuit() {
        quitRequested = true;
    }

    private static void stopRaceSounds() {
        stopGroupIfReady(1);
    }

    /**
     * Race keys by screen. A paged message or the map screen advance on the four-code list at
     * gameData[9]. Results and standings scroll and then advance. Otherwise the two-code list at
     * gameData[7] pauses.
     */
    private static void handleGameKeys(int keyCode) {
        if (messagePaged) {
            if (keyMatches(keyCode, 262153)) {
                advanceScreen();
            }

            return;
        }
        if (screenState == 1) {
            if (keyMatches(keyCode, 262153)) {
                nextScreenAction = 2;
                advanceScreen();
            }

            return;
        }
        if (screenState == 5 || screenState == 6) {
            if (keyMatches(keyCode, 131072)) {
                scrollResults(-1);
            }

            if (keyMatches(keyCode, 131074)) {
                scrollResults(1);
            }
        }
        if (screenState == 5) {
            if (keyMatches(keyCode, 262153)) {
                nextScreenAction = 5;
                advanceScreen();
            }

            return;
        }
        if (screenState == 6) {
            if (keyMatches(keyCode, 262153)) {
                // After the third stage (stageIndex 2) the cup ends with action 3, which returns
                // to menu 9.
                if (stageIndex < 2) {
                    nextScreenAction = 1;
                } else {
                    nextScreenAction = 3;
                }

                advanceScreen();
            }

            return;
        }
        if (keyMatches(keyCode, 131079)) {
            pauseGame();
        }
    }

    /**
     * Lays the text out in the bold font for the 132-px message box and stores it so a resumed
     * race can redo the layout. The box fits one page of lines plus 12 px and ends 6 px above y
     * 132: three 16-px lines give height 60 at y 66. A paged message holds the race clock until
     * advanceScreen has shown every page; duration -1 waits for a key, otherwise the message
     * closes after duration ms.
     */
    private static void showDialog(String text, boolean paged, int duration, int action) {
        layoutText(1, text, 132, 107, true);
        messageOpen = true;
        messagePaged = paged;
        messageScrollCount = 0;
        messageDuration = duration;
        nextScreenAction = action;
        int lines = linesPerPage;
        if (lineCount < lines) {
            lines = lineCount;
        }
        messageHeight = fontBold.getHeight() * lines + 12;
        messageY = 132 - messageHeight - 6;
        if (messagePaged) {
            inCutscene = true;
            resetKeys();
        }
        messageStartTime = frameTime;
    }

    private static void computeRaceResults() {
        // Unfinished cars are placed after finished ones by distance.
        for (int car = 0; car < 7; car++) {
            if (carState[98 + car] == -1) {
                int highestFinish = 0;
                int ahead = 0;
                int x = carState[35 + car];
                for (int other = 0; other < 7; other++) {
                    int finish;
                    if ((finish = carState[98 + other]) > highestFinish) {
                        highestFinish = finish;
                    }
                    if (finish == -1 && carState[35 + other] > x) {
                        ahead++;
                    }
                }
                // The place goes into the x-velocity slot: the highest finish place + 1 + the
                // unfinished cars further right. With places up to 2 handed out and one unfinished
                // car ahead, it is 4.
                carState[21 + car] = highestFinish + 1 + ahead;
            }
        }
        for (int car = 0; car < 7; car++) {
            int place;
            if ((place = carState[98 + car]) == -1) {
                place = carState[21 + car];
            }
            racePositions[stageIndex * 7 + car] = place;
            // Race points are 7 - place, times difficulty + 1: first place on difficulty 1 gives
            // 12.
            int points = (7 - place) * (difficulty + 1);
            racePoints[stageIndex * 7 + car] = points;
            raceOrder[place - 1] = car;
        }
        // Totals over the stages so far go into slots 21 to 27. Championship order then repeatedly
        // takes the highest unranked total; on a tie the lower car number wins.
        for (int car = 0; car < 7; car++) {
            int total = 0;
            for (int stage = 0; stage <= stageIndex; stage++) {
                total += racePoints[stage * 7 + car];
            }
            racePoints[21 + car] = total;
            racePositions[21 + car] = -1;
        }
        for (int rank = 0; rank < 7; rank++) {
            int best = -1;
            int bestCar = -1;
            for (int car = 0; car < 7; car++) {
                int total;
                if (racePositions[21 + car] == -1 && (total = racePoints[21 + car]) > best) {
                    best = total;
                    bestCar = car;
                }
            }
            racePositions[21 + bestCar] = rank + 1;
            championshipOrder[rank] = bestCar;
        }
        leaderCar = championshipOrder[0];
    }

    /**
     * A paged message first pages through its text; nextScreenAction runs only after the last
     * page. Actions: 0 nothing, 1 next level, 2 start the race, 3 and 6 return to the menus with
     * menu 9 or 5, 4 race results, 5 standings.
     */
    private static void advanceScreen() {
        if (messagePaged) {
            // Each call moves to the next page, and the message stays open until all pageCount
            // pages have been shown.
            messageScrollCount++;
            messageStartTime = frameTime;

            if (messageScrollCount < pageCount) {
                return;
            }

            messagePaged = false;
            inCutscene = false;
        }

        messageOpen = false;
        switch (nextScreenAction) {
            case 0:
                return;
            case 1:
                // Next level: in mode 0 the stage advances within the cup; in mode 1 every ninth
                // level moves to the next world, wrapping 3 back to 1.
                levelIndex++;

                if (gameMode == 0) {
                    stageIndex++;
                } else if (levelIndex % 9 == 0) {
                    worldIndex++;

                    if (worldIndex > 3) {
                        worldIndex = 1;
                    }
                }

                initLevel();
                return;

            case 2:
                inCutscene = false;
                screenState = 2;

                break;

            case 3:
                inCutscene = false;
                setPendingMenu(9);
                quitRequested = true;

                return;

            case 4:
                screenState = 5;
                inCutscene = true;
                initResultsScroll(0);

                return;

            case 5:
                screenState = 6;
                inCutscene = true;
                initResultsScroll(1);

                return;

            case 6:
                inCutscene = false;
                setPendingMenu(5);
                quitRequested = true;

                return;

            default:
                break;
        }
    }

    /**
     * A white box 154 px wide with a black border, sprite 44 hanging below it at x 40, and the
     * current page's lines in the bold font.
     */
    private static void drawMessageBox() {
        currentGraphics.setColor(16777215);
        currentGraphics.fillRect(11, messageY, 154, messageHeight);
        currentGraphics.setColor(0);
        currentGraphics.drawRect(11, messageY, 154, messageHeight);
        drawSprite(44, 40, messageY + messageHeight, 17, 0);
        drawTextLines(1, 22, messageY + 6, messageScrollCount * linesPerPage);
    }

    /**
     * Place suffix text for 1, 2 and 3, and one shared text for every other place.
     */
    private static String rankTitle(int rank) {
        switch (rank) {
            case 1:
                return strings[81];
            case 2:
                return strings[82];
            case 3:
                return strings[83];
            default:
                return strings[84];
        }
    }

    /**
     * Steps the race screen once per frame and returns false only when a quit was requested, which
     * sends run() back to the menus. It closes timed messages, freezes while inCutscene, and moves
     * from countdown (state 2) to racing (state 3) after 4 s. It also runs the cars, handles the
     * player's finish, follows the player with the camera and shows the countdown messages.
     */
    private static boolean updateGameState() {
        hintFlag = false;
        if (quitRequested) {
            applySavedOptions();

            return false;
        }
        // hintFlag makes drawGame blink sprite 6 in the corner while the game waits for a key.
        if (screenState == 1) {
            hintFlag = true;
        } else if (inCutscene) {
            hintFlag = true;
        }

        needRedraw = true;

        if (messageOpen && messageDuration != -1 && frameTime - messageStartTime > messageDuration) {
            advanceScreen();
        }
        if (inCutscene) {
            return true;
        }
        // screenEnterTime marks when the current state began, on raceClock.
        if (lastScreenState != screenState) {
            screenEnterTime = raceClock;
            lastScreenState = screenState;
        }
        switch (screenState) {
            case 2:
                if (raceClock - screenEnterTime > 4000) {
                    screenState = 3;
                }

                break;

            case 3:
                updateCars();
                sortCars();
                // The player has finished: mode 0 scores the cup race and builds a message, mode 1
                // records a high score.
                if (carState[98] != -1) {
                    if (gameMode == 0) {
                        computeRaceResults();
                        if (carState[98] == 1) {
                            playSound(8, 1);
                        } else {
                            playSound(2, 1);
                        }
                        screenState = 4;
                        int championshipPlace = racePositions[21];
                        int championshipPoints = racePoints[21];
                        int won = 0;
                        if (carState[98] == 1) {
                            won = 1;
                        }
                        int leading = 0;
                        if (championshipPlace == 1) {
                            leading = 1;
                        }
                        String[] values = {new StringBuffer().append(carState[98]).append(rankTitle(carState[98])).toString(),
                                new StringBuffer().append(championshipPlace).append(rankTitle(championshipPlace)).toString(),
                                new StringBuffer().append(championshipPoints).toString()};
                        String message;
                        if (stageIndex < 2) {
                            message = strings[88 + won];
                        } else {
                            // After the third race, winning the championship moves the cup choice
                            // on and marks this cup won, and the cup's best points are kept.
                            // wasCompleted picks strings[95 + cup] instead of strings[92 + cup]
                            // for a repeat win.
                            byte wasCompleted = options[5 + levelSelect];
                            if (championshipPlace == 1) {
                                if (levelSelect < 2) {
                                    options[13] = (byte) (levelSelect + 1);
                                }
                                options[5 + levelSelect] = 1;
                            }
                            if (options[8 + levelSelect] < championshipPoints) {
                                options[8 + levelSelect] = (byte) championshipPoints;
                            }
                            saveOptions();
                            applySavedOptions();
                            if (leading == 0) {
                                message = strings[90 + won];
                            } else {
                                message = strings[92 + levelSelect + wasCompleted * 3];
                            }
                        }
                        showDialog(replaceAllPlaceholders(message, values), true, -1, 4);

                        break;
                    }

                    // Mode 1 score: 1000 per level reached, minus 100 per place, plus 0 to 99 at
                    // random. Second place at levelIndex 2 scores 2800 to 2899.
                    int score = (levelIndex + 1) * 1000 - carState[98] * 100 + nextRandom() % 100;
                    screenState = 4;
                    String[] values = new String[]{new StringBuffer().append(levelIndex + 1).toString(), new StringBuffer().append(carState[98]).append(rankTitle(carState[98])).toString(), new StringBuffer().append(score).toString()};

                    // Stored in table 0 with the seed as its type, so each seed keeps only its
                    // best row.
                    addHighScore(0, null, score, 0, seed, null);

                    // The top three go on to the next level (action 1); otherwise action 6 ends
                    // the run.
                    if (carState[98] <= 3) {
                        showDialog(replaceAllPlaceholders(strings[86], values), true, -1, 1);
                    } else {
                        showDialog(replaceAllPlaceholders(strings[87], values), true, -1, 6);
                    }

                    if (carState[98] <= 3) {
                        playSound(8, 1);

                        break;
                    }

                    playSound(2, 1);
                }

                break;

            default:
                break;
        }

        // The camera follows the player, in world units. 192 and 984 put the player about 24 px
        // from the left and 123 px from the top before the crash offset and drift.
        scrollX = carState[35] - 192 + carState[0] + cameraDriftX;
        scrollY = carState[42] + carState[7] - 984 + cameraDriftY;

        // Start countdown messages during the first seconds of the race.
        int second = (raceClock - startTimeMs) / 1000;

        // Second 0 shows strings[78] with sound 1, second 2 strings[79] with sound 1, and second 4
        // strings[80] with sound 5. Each message lasts 1000 ms and is closed by the duration check
        // above.
        if (lastCountdown != second && second < 5) {
            if (second == 0) {
                showDialog(strings[78], false, 1000, 0);
                stopAllSounds();
                playSound(1, 1);
            } else if (second == 2) {
                showDialog(strings[79], false, 1000, 0);
                playSound(1, 1);
            } else if (second == 4) {
                showDialog(strings[80], false, 1000, 0);
                playSound(5, 1);
            }
        }

        lastCountdown = second;

        return true;
    }

    /**
     * State 1 shows the cup map with the level's names, and states 5 and 6 show the results
     * tables. Every other state draws the race: tiles, cars and effects clipped to the 190-px play
     * area, then the bottom panel sprites, the position sprite and any open message box.
     */
    private static void drawGame() {
        if (screenState == 1) {
            drawMap(levelSelect, levelIndex);
            currentGraphics.setColor(16777215);
            drawText(1025, strings[48 + levelSelect], 88, 13, 17);
            currentGraphics.setColor(16752640);
            drawText(1025, strings[108 + levelIndex % 9], 88, 220 - getFontHeight(1), 33);
            drawText(1025, strings[99 + levelIndex % 9], 88, 220 - getFontHeight(1) * 2, 33);
        } else if (screenState != 5 && screenState != 6) {
            setClip(0, 0, 176, 190);
            drawTiles();
            drawCars();
            drawEffects();
            setClip(0, 0, 176, 220);
            currentGraphics.setColor(16777215);
            if (nextSparkleTime > frameTime + 1000) {
                nextSparkleTime = 0;
            }
            if (frameTime > nextSparkleTime) {
                nextSparkleTime = frameTime + nextRandom() % 10 * (nextRandom() % 10) * (nextRandom() % 10) + 100;
                sparkleType = nextRandom() % 4;
                sparkleSide = nextRandom() % 4;
            }
            drawSprite(45, 0, 220, 36, 0);
            drawSprite(15 + sparkleType, 0, 220, 36, 0);
            if (sparkleSide < 2) {
                drawSprite(46 + sparkleSide, 44, 220, 36, 0);
            }
            // Position counts the other cars that have finished or are further right, so 0 means
            // first. A drop back plays sound 7 and a gain plays sound 6.
            int position = 0;
            int playerX = carState[35];
            if (carState[98] == -1) {
                for (int car = 1; car < 7; car++) {
                    if (carState[98 + car] != -1 || carState[35 + car] > playerX) {
                        position++;
                    }
                }
            } else {
                position = carState[98] - 1;
            }
            if (position > lastPosition) {
                playSound(7, 1);
            }
            if (position < lastPosition) {
                playSound(6, 1);
            }
            lastPosition = position;
            drawSprite(48 + position, 150, 205, 33, 0);
            if (messageOpen) {
                drawMessageBox();
            }
        } else {
            drawResults(screenState - 5);
        }
        if (hintFlag && blinkOn) {
            drawSprite(6, 176, 220, 40, 0);
        }
    }

    private static void updateLoadingScreen() {
        // Called while loading resources: rotates tips and refreshes the screen.
        if (lastNoticeTime > frameTime) {
            // A stored time later than frameTime means the clock was reset, so it is pushed far
            // back to make the next check fire.
            lastNoticeTime = -65536;
        }

        if (lastTipTime > frameTime) {
            lastTipTime = -65536;
        }

        if (frameTime - lastNoticeTime > 200) {
            // Reached only when tips are enabled. A page stays up for 1200 ms plus 700 ms per
            // line. maxScroll other than 65536 means other text was laid out since the last tip,
            // so the tip is loaded again.
            if (tipsEnabled && (frameTime - lastTipTime > 1200 + 700 * tipPageLines || maxScroll != 65536)) {
                tipLine += tipPageLines;

                if (maxScroll != 65536) {
                    tipLine = lineCount;
                }

                // options[11] cycles through tips 1 to 8, showing strings[65..72]. It is stored in
                // options, so tips continue across sessions.
                if (options[11] == -1 || tipLine >= lineCount) {
                    options[11]++;

                    if (options[11] >= 9) {
                        options[11] = 1;
                    }

                    tipLine = 0;
                    // maxScroll is set to the marker 65536 after the layout, which is how a later
                    // layout elsewhere is detected.
                    layoutText(1024, strings[65 + options[11] - 1], 165, 220 - (57 + getFontHeight(1024) + 60 + 13), true);
                    maxScroll = 65536;
                    tipPageLines = linesPerPage;
                }

                lastTipTime = frameTime;
            }

            // Redraws the notice at most every 200 ms of smoothed time.
            waitForFrame();
            lastNoticeTime = frameTime;
        }
    }

    /**
     * Loading screen: bands, a row of 11-px squares sliding right one pixel per 64 ms, and the
     * title strings[45]. When a tip is loaded it also shows car name strings[57 + n - 1] and
     * driver sprite 7 + n - 1 above the tip's current lines.
     */
    private static void drawNotice() {
        int phase = frameTime >> 6;

        drawBackgroundBands();
        currentGraphics.setColor(16732192);

        for (int i = phase % 22 - 11; i < 176; i += 22) {
            currentGraphics.fillRect(i, 13 + ((getFontHeight(1) >> 1) - 5), 11, 11);
        }

        currentGraphics.setColor(16777215);
        drawText(1025, strings[45], 88, 13, 17);
        currentGraphics.setColor(16752640);

        if (tipsEnabled && maxScroll == 65536) {
            drawText(1024, strings[57 + options[11] - 1], 88, 57, 17);

            int y = 57 + getFontHeight(1024);

            drawSprite(7 + options[11] - 1, 88, y, 17, 0);
            drawTextLines(1024, 5, 57 + getFontHeight(1024) + 60 + 13, tipLine);
        }
    }

    /**
     * Leaves host, instance and gameThread unset.
     */
    public GameScreen() {
        super(false);
    }

    /**
     * Registers this canvas as the shared instance and creates, but does not start, the game
     * thread.
     */
    public GameScreen(GameMidlet midlet) {
        super(false);
        host = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * Built by buildCrcTable on first use.
     */
    public static int[] crcTable;
    /**
     * Running CRC of the chunk being written.
     */
    public static int crc;
    public static int pngPosition;
    /**
     * Length of the last PNG built at the front of pngBuffer.
     */
    public static int pngLength;
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] plteType = "PLTE".getBytes();
    public static final byte[] trnsType = "tRNS".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatType = "IDAT".getBytes();
    /**
     * Rows of 16-bit colours with slot 0 unused; null after unloadPalettes.
     */
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Scratch space for one chunk's data; its 4096 bytes bound the stored-block size.
     */
    public static byte[] chunkBuffer = new byte[4096];
    /**
     * Holds the raw record at its tail and the PNG being built at its head.
     */
    public static byte[] pngBuffer = new byte[16270];
    /**
     * Decoded image slots. Groups fill consecutive ranges, and slots stay null until loaded.
     */
    public static Image[] images = new Image[86];
    public static boolean[] soundLoaded;
    /**
     * Nine player slots, indexed through gameData[46 + sound].
     */
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    public static boolean soundReady = false;
    public static VolumeControl volumeControl;
    /**
     * fontSmall and fontTiny are the same small plain system font.
     */
    public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontTiny = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour of the shadow and outline copies that drawText draws.
     */
    public static int outlineColor;
    /**
     * Font cache key for setFontOn; paint resets it to -1.
     */
    public static int lastFontKey = -1;
    public static int lastFontFrame = -1;
    public static Graphics lastGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 176;
    public static int clipHeight = 220;
    /**
     * Incremented by each updateTiming; it also drives the effect jitter.
     */
    public static int frameCounter;
    /**
     * Smoothed milliseconds since startTime.
     */
    public static int frameTime;
    /**
     * Race milliseconds, advancing only in a race outside cutscenes.
     */
    public static int raceClock;
    /**
     * Smoothed length of the last frame in ms, 10 after a large jump.
     */
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean inCutscene;
    public static int rawTime;
    public static int prevRawTime;
    public static int sampleCount;
    public static int averageFrame;
    public static int startTime;
    /**
     * The last four raw times, oldest first.
     */
    public static int[] frameTimes = new int[4];
    /**
     * 18 stored bytes: 0 sound, 1 vibration, 2 volume 0-64, 5-7 cups won, 8-10 best cup points, 11
     * tip, 12 saved level + 1, 13 last cup, 14-17 seed bytes minus 128.
     */
    public static byte[] options;
    public static byte[] soundTypes;
    /**
     * 228 shorts from resource "i". Menu items start at 128, four shorts each, and
     * applySavedOptions changes some of them at run time.
     */
    public static short[] gameData;
    public static int[] resourceOffsets;
    public static boolean initialized;
    public static byte savedVolume;
    public static DataInputStream resourceStream;
    /**
     * 117 slots, filled group by group by loadStrings.
     */
    public static String[] strings = new String[117];
    /**
     * Queued offset key codes; keyPressedFlags says whether each is a press or a release.
     */
    public static int[] keyQueue = new int[20];
    /**
     * Held state per offset code.
     */
    public static boolean[] keyDown = new boolean[110];
    public static boolean[] keyPressedFlags = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean inputPending;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics currentGraphics;
    public static boolean repaintRequested = false;
    /**
     * False from requestRedraw until paint has finished the frame.
     */
    public static boolean frameReady;
    public static ByteArrayOutputStream recordBytes;
    public static DataOutputStream recordOut;
    public static ByteArrayInputStream recordIn;
    public static DataInputStream recordDataIn;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean loadingNotice;
    public static boolean hidden;
    public static boolean needRedraw;
    public static GameMidlet host;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastInputTime;
    /**
     * run() waits on this while idle; keyPressed notifies it.
     */
    public static Object lock = new Object();
    public static boolean idleWait;
    public static boolean menuLocked;
    public static boolean titleScreen;
    public static boolean textDialogOpen;
    public static boolean titleShown;
    public static boolean gameReset;
    public static int confirmItemId;
    public static String currentText;
    /**
     * Menu ids by depth, five levels at most.
     */
    public static int[] menuStack = new int[5];
    public static int[] menuSelectionStack = new int[5];
    /**
     * Ids of the current list's visible items, eight at most.
     */
    public static int[] menuItemIds = new int[8];
    public static int menuDepth;
    public static int selectedIndex;
    public static int itemCount;
    public static int menuType;
    public static int menuTitleId;
    public static int scrollOffset;
    public static int pendingMenu;
    public static int pendingGameMenu;
    public static int textScroll;
    public static int visibleRows;
    public static int dialogPage;
    public static int recordSlot;
    /**
     * 50 ints in five 10-row columns: score, shown rank, rank, time, type.
     */
    public static int[] highScores;
    /**
     * Names at 0 to 9 and extra text at 10 to 19.
     */
    public static String[] highScoreNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    /**
     * Per line either a Graphics anchor or 0xffff0001 for a two-column line.
     */
    public static int[] lineAlign = new int[100];
    public static String[] lineTexts = new String[100];
    public static String[] lineSubtexts = new String[100];
    public static int lineWidthLimit;
    public static int textFontId;
    public static int textAreaWidth;
    public static int textAreaHeight;
    public static String textBody;
    public static int secondOfDay;
    public static int dayCount;
    public static int month;
    public static int year;
    public static String dateTemplate;
    /**
     * Seconds added to UTC for dates, or -1 until first computed.
     */
    public static int timeZoneOffset;
    public static boolean quitRequested;
    public static int physicsAccumulator;
    /**
     * 1 map, 2 countdown, 3 race, 4 finished with message, 5 race results, 6 standings.
     */
    public static int screenState;
    public static int lastScreenState;
    public static int screenEnterTime;
    public static int startTimeMs;
    /**
     * The next finish place to hand out, starting at 1.
     */
    public static byte finishCounter;
    /**
     * Map number; % 9 picks the tile set and the names.
     */
    public static int levelIndex;
    /**
     * Race within the cup, 0 to 2.
     */
    public static int stageIndex;
    public static int seed;
    /**
     * Three stages of seven places, then championship places at 21 to 27; racePoints uses the same
     * layout.
     */
    public static int[] racePositions;
    public static int[] racePoints;
    public static int[] raceOrder;
    public static int[] championshipOrder;
    public static int cameraDriftX;
    public static int cameraDriftY;
    public static int sparkleType;
    public static int nextSparkleTime;
    public static int sparkleSide;
    public static int lastPosition;
    public static int gameMode;
    public static int levelSelect;
    public static int difficulty;
    public static boolean messageOpen;
    public static boolean messagePaged;
    public static int messageScrollCount;
    public static int messageStartTime;
    public static int messageY;
    public static int messageHeight;
    /**
     * The action advanceScreen runs after the current message.
     */
    public static int nextScreenAction;
    /**
     * Milliseconds before an open message closes by itself, or -1 to wait for a key.
     */
    public static int messageDuration;
    /**
     * Championship leader marked by drawCars; -1 before the first result.
     */
    public static int leaderCar;
    /**
     * 1024 random values 0 to 4 for the intro's roadside rows.
     */
    public static byte[] roadsideSprites;
    public static boolean tipsEnabled;
    public static boolean seedFromOptions;
    public static int introStartTime;
    public static String selectionText;
    public static int cheatProgress;
    public static boolean cheatsEnabled;
    public static Random random;
    public static byte[] spriteIds;
    public static byte[] carOffsets;
    public static byte[] tileMap;
    public static byte[] directionMap;
    public static int scrollX;
    public static int scrollY;
    public static int tileBase;
    public static short[] carXs;
    public static short[] carYs;
    public static int worldIndex;
    public static int[] carState;
    public static boolean[] carHit;
    public static boolean[] carHitPrev;
    public static boolean carsInitialized;
    public static int lastCollisionTime;
    public static byte[] headOffsets;
    public static int resultsScroll;
    public static int resultsVisible;
    public static boolean altPalette;
    /**
     * Nine x,y pairs for drawMap, three per cup.
     */
    public static short[] mapPoints;
    public static int lastMapPoint;
    public static int markerStartTime;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectDX;
    public static int[] effectDY;
    /**
     * Start time per effect slot, -65536 when free.
     */
    public static int[] effectTimes;
    /**
     * Nine 140x20 maps loaded by initRaceData; directionSets matches them.
     */
    public static byte[][] tileSets = new byte[9][];
    public static byte[][] directionSets = new byte[9][];
    public static int lastCountdown;
    public static boolean hintFlag;
    /**
     * Type per map tile value.
     */
    public static int[] tileTypes;
    public static int lastNoticeTime;
    public static int lastTipTime;
    /**
     * First line of the tip page being shown.
     */
    public static int tipLine;
    /**
     * Lines per tip page, -1 before the first tip.
     */
    public static int tipPageLines;
}
