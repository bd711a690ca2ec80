// Stand-in for the ad network SDK's NativeAd (an ad service, not rebuilt): a field type only.
package com.facebook.ads;

public class NativeAd {
}
