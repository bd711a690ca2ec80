// Stand-in for the ad network SDK's NativeAdLayout (an ad service, not rebuilt): a field type only.
package com.facebook.ads;

public class NativeAdLayout {
}
