package com.evberen.d3.core.optcore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Lists the variable names in the root of a MAT-file without loading its data, so that
 * {@link D2SliceFilePreflight} can tell a Display 2 slice file from an unrelated MATLAB
 * {@code .mat}. Two on-disk layouts are handled:
 *
 * <ul>
 *   <li><strong>Level 5</strong> ({@code MATLAB 5.0 MAT-file}): a flat sequence of tagged data
 *       elements. Each matrix element carries its variable name at the head of its body, so the
 *       names come from the {@code miMATRIX} headers; of a compressed element only a bounded
 *       prefix is inflated.
 *   <li><strong>Level 7.3</strong> ({@code MATLAB 7.3 MAT-file}): an HDF5 file whose root group
 *       holds the variables. The names come from the root group's symbol-table B-tree.
 * </ul>
 *
 * The walk parses only the header fields it needs and bounds every loop; any structural oddity
 * surfaces as an exception or an empty result, both treated as "names not determined".
 */
public final class MatFileVariables
{
    /**
     * 116 bytes of text, an 8-byte subsystem offset, then version and the endian indicator at 126.
     */
    private static final int MAT_HEADER_LENGTH = 128;
    /**
     * These limits bound the work on a corrupt or hostile file: element count, bytes of a matrix
     * body parsed, and compressed bytes read.
     */
    private static final int MAX_ELEMENTS = 10000;
    private static final int MAX_MATRIX_PREFIX = 4096;
    private static final int MAX_COMPRESSED_INPUT = 8192;

    private static final int MI_INT8 = 1;
    private static final int MI_MATRIX = 14;
    private static final int MI_COMPRESSED = 15;

    private static final byte[] HDF5_SIGNATURE = {
            (byte) 0x89, 'H', 'D', 'F', '\r', '\n', 0x1a, '\n' };
    /**
     * Offset 512 is tried before 0, following the order of this array.
     */
    private static final int[] HDF5_SUPERBLOCK_OFFSETS = { 512, 0, 1024, 2048 };
    private static final int MAX_TREE_DEPTH = 8;
    private static final int MAX_NAME_LENGTH = 256;

    private MatFileVariables() { }

    /**
     * The variable names in the root of the given file, or empty when they cannot be determined -
     * an I/O failure or an unrecognised/corrupt MAT-file level. Callers must treat "empty" as
     * inconclusive, never as proof that there are no variables.
     */
    public static Optional<Set<String>> rootVariableNames(File file)
    {
        // The catch below turns every failure into an empty result, so nothing here reaches the
        // caller as an exception.
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            byte[] header = new byte[MAT_HEADER_LENGTH];
            if (in.length() < header.length)
                return Optional.empty();

            in.readFully(header);
            // Only the 116 text bytes are compared; the subsystem and version fields are left out.
            String text = new String(header, 0, 116, StandardCharsets.US_ASCII);
            if (text.startsWith("MATLAB 5.0 MAT-file"))
            {
                // Byte order from the endian indicator at offset 126: the bytes 'IM' mean
                // little-endian, anything else big-endian.
                ByteOrder order = header[126] == 'I' && header[127] == 'M'
                        ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
                return level5Names(in, order);
            }
            if (text.startsWith("MATLAB 7.3 MAT-file"))
                return hdf5RootNames(in);

            return Optional.empty(); // unknown level
        }
        catch (IOException | RuntimeException | DataFormatException e)
        {
            return Optional.empty();
        }
    }

    // ----- MAT-file level 5 -----

    private static Optional<Set<String>> level5Names(RandomAccessFile in, ByteOrder order)
            throws IOException, DataFormatException
    {
        Set<String> names = new LinkedHashSet<>();
        long length = in.length();
        long pos = MAT_HEADER_LENGTH;
        byte[] tag = new byte[8];

        // Stops at the element cap or when no full 8-byte tag remains; hitting the cap returns the
        // names found so far.
        for (int n = 0; n < MAX_ELEMENTS && pos + 8 <= length; n++)
        {
            in.seek(pos);
            in.readFully(tag);
            ByteBuffer t = ByteBuffer.wrap(tag).order(order);
            int type = t.getInt();
            // The size is read as unsigned, so sizes of 2 GiB and above do not turn negative.
            long size = Integer.toUnsignedLong(t.getInt());
            // Types outside 1..15, or a body running past end of file, mean this is not a level 5
            // stream.
            if (type <= 0 || type > MI_COMPRESSED || pos + 8 + size > length)
                return Optional.empty(); // not a valid element sequence - give up

            if (type == MI_COMPRESSED)
            {
                // Reading at most 8192 bytes is enough because only the head of the inflated data
                // holds the name.
                byte[] compressed = new byte[(int) Math.min(size, MAX_COMPRESSED_INPUT)];
                in.readFully(compressed);
                byte[] inflated = inflatePrefix(compressed, MAX_MATRIX_PREFIX);
                ByteBuffer inner = ByteBuffer.wrap(inflated).order(order);
                if (inner.remaining() < 8)
                    return Optional.empty();

                int innerType = inner.getInt();
                // The inner size describes the whole matrix and is not used, since only a prefix
                // was inflated.
                inner.getInt(); // inner size - only the prefix is inflated
                if (innerType == MI_MATRIX)
                    addName(names, matrixName(inner));
                // Compressed elements are not padded, so the raw size is added without rounding.
                pos += 8 + size;
            }
            else
            {
                if (type == MI_MATRIX)
                {
                    byte[] body = new byte[(int) Math.min(size, MAX_MATRIX_PREFIX)];
                    in.readFully(body);
                    addName(names, matrixName(ByteBuffer.wrap(body).order(order)));
                }
                // Example: size 13 rounds up to 16, so the next tag is at pos + 24.
                pos += 8 + (size + 7) / 8 * 8; // elements are padded to 8-byte boundaries
            }
        }
        return Optional.of(names);
    }

    private static void addName(Set<String> names, String name)
    {
        // Empty names are dropped, so an element with an empty name adds nothing.
        if (!name.isEmpty())
            names.add(name);
    }

    private static byte[] inflatePrefix(byte[] compressed, int maxOutput) throws DataFormatException
    {
        Inflater inflater = new Inflater();
        try
        {
            inflater.setInput(compressed);
            byte[] out = new byte[maxOutput];
            int total = 0;
            while (total < maxOutput && !inflater.finished())
            {
                int n = inflater.inflate(out, total, maxOutput - total);
                // A truncated input would otherwise loop forever, returning 0 each time.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    break; // no more output can be produced from the given input
                total += n;
            }
            byte[] result = new byte[total];
            System.arraycopy(out, 0, result, 0, total);
            return result;
        }
        finally
        {
            // Frees native zlib memory, including when inflate throws.
            inflater.end();
        }
    }

    /** Reads a miMATRIX body up to (and including) the miINT8 array name sub-element. */
    private static String matrixName(ByteBuffer body)
    {
        // The order is fixed: flags, then dimensions, then name. The name is the third
        // sub-element.
        skipSubElement(body); // array flags
        skipSubElement(body); // dimensions
        int[] typeAndSize = subElementTag(body);
        if (typeAndSize[0] != MI_INT8)
            throw new IllegalStateException("array name sub-element expected, got type " + typeAndSize[0]);

        byte[] name = new byte[typeAndSize[1]];
        // If the name length exceeds the bytes available, BufferUnderflowException is thrown and
        // the caller gives up on the file.
        body.get(name);
        return new String(name, StandardCharsets.US_ASCII);
    }

    private static int[] subElementTag(ByteBuffer body)
    {
        int first = body.getInt();
        // A nonzero upper half marks the small format. For example, 0x00030001 means miINT8 with 3
        // bytes.
        int smallSize = first >>> 16;
        if (smallSize != 0)
            return new int[] { first & 0xFFFF, smallSize }; // small data element format
        return new int[] { first, body.getInt() };
    }

    private static void skipSubElement(ByteBuffer body)
    {
        int start = body.position();
        int[] typeAndSize = subElementTag(body);
        boolean small = body.position() - start == 4; // small form: tag and data share 8 bytes
        // In the small format the data fills the remaining 4 bytes of the 8-byte slot; otherwise
        // the data is padded to a multiple of 8.
        int padded = small ? 4 : ((typeAndSize[1] + 7) / 8) * 8;
        body.position(body.position() + padded);
    }

    // ----- MAT-file level 7.3 (HDF5 version 0) -----

    /**
     * Walks the root group's symbol table. Only a version-0 superblock with 8-byte offsets and
     * lengths, a cached symbol table ("TREE" group B-tree and "HEAP" local heap) is handled; any
     * other layout is reported as {@code empty}, and a broken structure along the way throws.
     */
    private static Optional<Set<String>> hdf5RootNames(RandomAccessFile in) throws IOException
    {
        // Superblock at offset 0, or at a power-of-two offset starting at 512 (user block).
        long superblock = -1;
        byte[] sig = new byte[8];
        for (int offset : HDF5_SUPERBLOCK_OFFSETS)
        {
            // 96 bytes are needed here, because the version 0 superblock fields below are read up
            // to offset 96.
            if (offset + 96 > in.length())
                continue;

            in.seek(offset);
            in.readFully(sig);
            if (Arrays.equals(sig, HDF5_SIGNATURE))
            {
                superblock = offset;
                break;
            }
        }
        if (superblock < 0)
            return Optional.empty();

        ByteBuffer sb = read(in, superblock, 96);
        int version = sb.get(8) & 0xFF;       // offset 8: superblock version
        int sizeOfOffsets = sb.get(13) & 0xFF;
        int sizeOfLengths = sb.get(14) & 0xFF;
        // All field offsets used below assume version 0 with 8-byte addresses and lengths.
        if (version != 0 || sizeOfOffsets != 8 || sizeOfLengths != 8)
            return Optional.empty(); // other layouts are not supported

        // Cache type 1 means the B-tree and heap addresses sit in the scratch pad of the root
        // group's symbol table entry.
        long base = sb.getLong(24);       // base address
        int cacheType = sb.getInt(72);    // cache type
        if (cacheType != 1)
            return Optional.empty();
        long btree = sb.getLong(80);      // scratch pad: B-tree address
        long heap = sb.getLong(88);       // scratch pad: local heap address

        // Addresses in the file are relative to the base address, so it is added to every read.
        ByteBuffer heapHeader = read(in, base + heap, 32);
        if (!signature(heapHeader, "HEAP"))
            return Optional.empty();
        long dataSegment = base + heapHeader.getLong(24); // heap data address

        Set<String> names = new LinkedHashSet<>();
        walkGroupBTree(in, base, btree, dataSegment, names, 0);
        return Optional.of(names);
    }

    private static void walkGroupBTree(RandomAccessFile in, long base, long address, long dataSegment,
            Set<String> names, int depth) throws IOException
    {
        // The depth cap stops a cyclic or corrupt B-tree from recursing without end.
        if (depth > MAX_TREE_DEPTH)
            throw new IllegalStateException("group B-tree deeper than " + MAX_TREE_DEPTH);

        ByteBuffer node = read(in, base + address, 24);
        // Byte 4 is the node type; 0 means a group B-tree, as opposed to a chunk B-tree.
        if (!signature(node, "TREE") || node.get(4) != 0)
            throw new IllegalStateException("group B-tree node expected at " + address);

        int level = node.get(5) & 0xFF;
        int used = node.getShort(6) & 0xFFFF; // entries used
        // After the 24-byte node header: key, child, key, child, ..., key - 8 bytes each.
        ByteBuffer entries = read(in, base + address + 24, (2 * used + 1) * 8);
        for (int i = 0; i < used; i++)
        {
            // Children sit at 8, 24, 40 and so on, interleaved between the keys.
            long child = entries.getLong(8 + 16 * i); // child address after each key
            // Level 0 nodes point at symbol table nodes; higher levels point at further B-tree
            // nodes.
            if (level > 0)
                walkGroupBTree(in, base, child, dataSegment, names, depth + 1);
            else
                readSymbolTableNode(in, base, child, dataSegment, names);
        }
    }

    private static void readSymbolTableNode(RandomAccessFile in, long base, long address,
            long dataSegment, Set<String> names) throws IOException
    {
        ByteBuffer node = read(in, base + address, 8); // "SNOD", version, reserved byte, entries used
        if (!signature(node, "SNOD"))
            throw new IllegalStateException("symbol table node expected at " + address);

        int count = node.getShort(6) & 0xFFFF;
        ByteBuffer entries = read(in, base + address + 8, 40 * count); // 40-byte symbol table entries
        for (int i = 0; i < count; i++)
        {
            long nameOffset = entries.getLong(40 * i); // first field of the entry
            // The name offset is relative to the heap data segment.
            names.add(readNulTerminated(in, dataSegment + nameOffset));
        }
    }

    private static String readNulTerminated(RandomAccessFile in, long address) throws IOException
    {
        in.seek(address);
        byte[] buf = new byte[MAX_NAME_LENGTH];
        // A short read near the end of file is fine; n may also be -1, which yields an empty name.
        int n = in.read(buf);
        int end = 0;
        while (end < n && buf[end] != 0)
            end++;
        // Names longer than 256 bytes are truncated.
        return new String(buf, 0, end, StandardCharsets.UTF_8);
    }

    private static ByteBuffer read(RandomAccessFile in, long address, int length) throws IOException
    {
        // Every read is checked against the file length, so a bad address throws instead of
        // seeking past the end.
        if (address < 0 || address + length > in.length())
            throw new IllegalStateException("read of " + length + " bytes at " + address + " runs off the file");

        byte[] bytes = new byte[length];
        in.seek(address);
        in.readFully(bytes);
        // HDF5 is little-endian, whatever the platform byte order.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static boolean signature(ByteBuffer buffer, String expected)
    {
        for (int i = 0; i < expected.length(); i++)
        {
            if (buffer.get(i) != (byte) expected.charAt(i))
                return false;
        }
        return true;
    }
}
