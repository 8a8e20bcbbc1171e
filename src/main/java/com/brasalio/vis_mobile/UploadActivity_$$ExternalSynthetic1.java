/*
 * Declares an empty public class in this package, with no fields or methods.
 */
package com.brasalio.vis_mobile;

public class UploadActivity_$$ExternalSynthetic1 {
}
