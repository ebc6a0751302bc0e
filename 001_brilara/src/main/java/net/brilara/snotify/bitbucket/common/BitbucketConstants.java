/*
 * Holds this app's product information, built once when the class loads from a fixed product name
 * plus the loaded version and host name.
 */
package net.brilara.snotify.bitbucket.common;

import net.brilara.cryptography.version.ProductInformation;

public class BitbucketConstants {

  public static final ProductInformation PRODUCT_INFORMATION =
      new ProductInformation("S/Notify for Bitbucket", ProductInformation.loadVersion(),
          ProductInformation.loadHostName());
}
