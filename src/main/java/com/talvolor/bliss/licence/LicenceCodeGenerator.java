/*
 * Produces licence codes in bulk. For each requested code, the builder supplies a LicenceContent,
 * which is serialised, encrypted with one shared AesDecryptor and printed as Base64. print adds no
 * separator, so consecutive codes run together, and a count of zero or less prints nothing.
 */
package com.talvolor.bliss.licence;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;

import org.apache.commons.codec.binary.Base64;

public class LicenceCodeGenerator {

    public static void printLicences(int number, PrintWriter pw, LicenceBuilder builder) throws GeneralSecurityException, IOException {
        AesDecryptor aesDecryptor = new AesDecryptor();
        for (int i = 0; i < number; i++) {
            byte[] licenceBytes = createLicenceCode(builder, aesDecryptor);
            pw.print(Base64.encodeBase64String(licenceBytes));
        }
    }

    public static void printLicences(int number, LicenceBuilder builder) throws GeneralSecurityException, IOException {
        PrintWriter pw = new PrintWriter(System.out);
        printLicences(number, pw, builder);
        // The writer has no auto-flush, so without this the codes could stay buffered. It is not
        // closed, which leaves System.out open.
        pw.flush();
    }

    public static byte[] createLicenceCode(LicenceBuilder builder, AesDecryptor aesDecryptor) throws GeneralSecurityException, IOException {
        LicenceContent fiveHundredFixLicence = builder.build();
        return aesDecryptor.encrypt(fiveHundredFixLicence.toBytes());
    }

    /**
     * Called once per code, so each call may return different content.
     */
    public interface LicenceBuilder {
        LicenceContent build();
    }
}
