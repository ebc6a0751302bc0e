/*
 * Holds two arrays, X and Z, each sized 2 by nwords_field longs and zero-filled on creation.
 */
package net.brilara.thirdparty.org.bouncycastle.pqc.legacy.crypto.sike;

class PointProj
{
    long[][] X;
    long[][] Z;

    PointProj(int nwords_field)
    {
        X = new long[2][nwords_field];
        Z = new long[2][nwords_field];
    }
}
