/*
 * Tagged-object parser type that adds readObject, which returns an ASN1Encodable or throws
 * IOException.
 */
package net.brilara.thirdparty.org.bouncycastle.asn1;

import java.io.IOException;

public interface ASN1ApplicationSpecificParser
    extends ASN1TaggedObjectParser
{
    ASN1Encodable readObject()
        throws IOException;
}
