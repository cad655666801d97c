/*
 * Immutable value describing a licence: a random seed, a type code, a fix count, and an optional
 * issue date, expiry date and duration for working out the expiry at install. Each with-method
 * returns a new copy with one field changed, so instances can be shared freely. toBytes and
 * fromBytes use a fixed binary layout in which an absent optional is written as Long.MIN_VALUE and
 * read back as absent. fromBytes also accepts shorter data that ends before the trailing
 * optionals.
 */
package com.talvolor.bliss.licence;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.apache.commons.lang3.RandomUtils;
import org.apache.log4j.Logger;

/**
 * What the <em>externally provided</em> licence holds.
 */
public class LicenceContent {
    private static final Logger LOG = Logger.getLogger(LicenceContent.class);
    /**
     * Type codes, written as one byte by toBytes; SwappableTypePerFixLicenceStore picks its
     * wrapped store from them.
     */
    public static final int PER_FIX = 1;
    public static final int INFINITE = 2;
    public static final int RENEWAL = 3;
    private final int type;
    private final long fixes;
    /**
     * Random value from ofType; it makes otherwise equal licences serialise to different bytes, so
     * FinitePerFixLicenceStore's duplicate check tells them apart.
     */
    private final long seed;
    private final Optional<Long> issued;
    private final Optional<Long> expires;
    /**
     * Duration in milliseconds that TimeboxedStrategy adds to a baseline time at install when no
     * fixed expiry is given.
     */
    private final Optional<Long> calcExpiryOnInstall;

    private LicenceContent(long seed, int type, long fixes, Optional<Long> issued, Optional<Long> expires, Optional<Long> calcExpiryOnInstall) {
        this.seed = seed;
        this.type = type;
        this.fixes = fixes;
        this.issued = issued;
        this.expires = expires;
        this.calcExpiryOnInstall = calcExpiryOnInstall;
    }

    public static LicenceContent ofType(int type) {
        // Starts with zero fixes, absent dates and a fresh random seed; withSeed makes the seed
        // reproducible.
        return new LicenceContent(RandomUtils.nextLong(), type, 0, Optional.<Long> absent(), Optional.<Long> absent(), Optional.<Long> absent());
    }

    /**
     * The int widens to the long field.
     */
    public LicenceContent withFixes(int fixes) {
        return new LicenceContent(seed, type, fixes, issued, expires, calcExpiryOnInstall);
    }

    public LicenceContent withSeed(long seed) {
        return new LicenceContent(seed, type, fixes, issued, expires, calcExpiryOnInstall);
    }

    public LicenceContent issued(long issued) {
        return new LicenceContent(seed, type, fixes, Optional.of(issued), expires, calcExpiryOnInstall);
    }

    public LicenceContent expires(long expires) {
        return new LicenceContent(seed, type, fixes, issued, Optional.of(expires), calcExpiryOnInstall);
    }
    public LicenceContent shouldCalculateExpiryOnInstall(Optional<Long> calcExpiryOnInstall) {
        return new LicenceContent(seed, type, fixes, issued, expires, calcExpiryOnInstall);
    }

    /**
     * Layout in order: seed (8 bytes), type (1 byte), fixes (8), then issued, expires and
     * calcExpiryOnInstall (8 each), 41 bytes in all.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(baos);
        dataOutputStream.writeLong(seed);
        // Only the low 8 bits of the type are written, so a type must fit in a signed byte to read
        // back the same: 200 would read back as -56.
        dataOutputStream.writeByte(type);
        dataOutputStream.writeLong(fixes);
        dataOutputStream.writeLong(issued.or(Long.MIN_VALUE));
        dataOutputStream.writeLong(expires.or(Long.MIN_VALUE));
        dataOutputStream.writeLong(calcExpiryOnInstall.or(Long.MIN_VALUE));
        byte[] bytes = baos.toByteArray();
        return bytes;
    }

    /**
     * Seed, type and fixes are required; data shorter than 17 bytes makes DataInputStream throw
     * EOFException, which is an IOException.
     */
    public static LicenceContent fromBytes(byte[] bytes) throws IOException {
        ByteArrayInputStream baos = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(baos);
        long seed = dis.readLong();
        byte type = dis.readByte();
        long fixes = dis.readLong();
        Optional<Long> issued = readLongOrAbsent(dis, "Failed to find issue date");
        Optional<Long> expires = readLongOrAbsent(dis, "Failed to find expiry date");
        Optional<Long> calcExpiryOnInstall = readLongOrAbsent(dis, "Failed to find whether to calc expiry on install, will default to not doing so");
        return new LicenceContent(seed, type, fixes, issued, expires, calcExpiryOnInstall);
    }

    /**
     * Running out of data gives absent and an info log instead of an exception, and a stored
     * Long.MIN_VALUE also gives absent, matching how toBytes writes absent values.
     */
    private static Optional<Long> readLongOrAbsent(DataInputStream dis, Object errMsg) throws IOException {
        Optional<Long> optLong = Optional.<Long> absent();
        try {
            optLong = Optional.of(dis.readLong());
            if (optLong.get() == Long.MIN_VALUE) {
                optLong = Optional.absent();
            }
        } catch (EOFException e) {
            LOG.info(errMsg, e);
        }
        return optLong;
    }

    public long getFixes() {
        return fixes;
    }

    public int getType() {
        return type;
    }

    public Optional<Long> getIssued() {
        return issued;
    }
    public Optional<Long> getExpires() {
        return expires;
    }

    public Optional<Long> shouldCalculateExpiryOnInstall() {
        return calcExpiryOnInstall;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("seed", seed)
                .add("type", type)
                .add("fixes", fixes)
                .add("issued", issued)
                .add("expires", expires)
                .add("calcExpiryOnInstall", calcExpiryOnInstall)
                .toString();
    }

}
