/*
 * Lists the possible sources of a scan request, with NONE as a separate value.
 */
package com.ixmetia.zxing.client.android;

/**
 * Encapsulates the source of a Barcode Scanner intent.
 */
enum IntentSource {
  NATIVE_APP_INTENT,
  PRODUCT_SEARCH_LINK,
  ZXING_LINK,
  NONE
}
