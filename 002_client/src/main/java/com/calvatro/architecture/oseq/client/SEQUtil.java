/*
 * Gives ids under the one default sequence name: getUUID is passed to ClientSEQ, and the nine- and
 * ten-digit numbers to ClientSEQ2.
 */
package com.calvatro.architecture.oseq.client;

public class SEQUtil {

    public static final String _DEFAULT_SEQ_NAME = "OSEQ_ZK_SEQ";

    // 16位编号：| IP tag number | Date number | Seq number |
    public static long getUUID() throws Exception {
        return ClientSEQ.UUID();
    }

    public static long getSEQ10() throws Exception {
        return ClientSEQ2.getSEQ10(_DEFAULT_SEQ_NAME);
    }

    public static long getSEQ9() throws Exception {
        return ClientSEQ2.getSEQ9(_DEFAULT_SEQ_NAME);
    }
}
