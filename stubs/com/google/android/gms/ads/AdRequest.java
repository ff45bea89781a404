// Stand-in for the ads SDK (com.google.android.gms.ads), which no registry here serves.
package com.google.android.gms.ads;

public class AdRequest {
}
