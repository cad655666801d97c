/*
 * Value object for the plaintext inside a licence code: a random seed, a licence type and a fix
 * count. It serialises to a fixed 17-byte layout with DataOutputStream: an 8-byte seed, then a
 * 1-byte type, then an 8-byte fix count. fromBytes reads the same layout back. New contents come
 * from ofType plus withFixes.
 */
package com.talvolor.bliss.licence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.lang.math.RandomUtils;

public class LicenceContent {

    /**
     * Type codes shared with SwappableTypePerFixLicenceStore, which picks its delegate by these
     * values.
     */
    public static final int PER_FIX = 1;
    public static final int INFINITE = 2;

    private final int type;
    private final long fixes;
    /**
     * Random per licence, so two licences with equal type and fix count still produce different
     * bytes; the preferences store rejects codes only when they are byte-identical.
     */
    private final long seed;

    private LicenceContent(long seed, int type, long fixes) {
        this.seed = seed;
        this.type = type;
        this.fixes = fixes;
    }

    public static LicenceContent ofType(int type) {
        return new LicenceContent(RandomUtils.nextLong(), type, 0);
    }

    /**
     * Returns a new instance that keeps the seed and type; the int is widened to the long field.
     */
    public LicenceContent withFixes(int fixes) {
        return new LicenceContent(seed, type, fixes);
    }

    /**
     * Example: ofType(PER_FIX).withFixes(10) yields 17 bytes: seed, then 0x01, then 10 as a
     * big-endian long.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(baos);
        dataOutputStream.writeLong(seed);
        // writeByte keeps only the low 8 bits, and readByte sign-extends, so type values
        // round-trip only within -128 to 127.
        dataOutputStream.writeByte(type);
        dataOutputStream.writeLong(fixes);
        return baos.toByteArray();
    }

    /**
     * Input shorter than 17 bytes throws EOFException; extra trailing bytes are ignored.
     */
    public static LicenceContent fromBytes(byte[] bytes) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(stream);
        long seed = dis.readLong();
        byte type = dis.readByte();
        long fixes = dis.readLong();
        return new LicenceContent(seed, type, fixes);
    }

    public long getFixes() {
        return fixes;
    }

    public int getType() {
        return type;
    }
}
