/*
 * Pairs a SecureRandom with a SIKEParameters object as key-generation parameters, and
 * getParameters hands back that same object as given.
 */
package net.brilara.thirdparty.org.bouncycastle.pqc.legacy.crypto.sike;

import java.security.SecureRandom;

import net.brilara.thirdparty.org.bouncycastle.crypto.KeyGenerationParameters;

public class SIKEKeyGenerationParameters
     extends KeyGenerationParameters
{
    private SIKEParameters params;

    /**
     * Constructor which accepts parameters.
     */
    public SIKEKeyGenerationParameters(SecureRandom random, SIKEParameters sikeParameters)
    {
        // The strength passed to the superclass is always 256, whatever SIKEParameters are
        // supplied.
        super(random, 256);
        this.params = sikeParameters;
    }

    public SIKEParameters getParameters()
    {
        return params;
    }
}
