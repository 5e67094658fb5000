// Stand-in for the legacy AdMob ad request.
package com.google.ads;

public class AdRequest {
}
