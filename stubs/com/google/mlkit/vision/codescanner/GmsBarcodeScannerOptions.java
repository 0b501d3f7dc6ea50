// Stand-in for ML Kit's code scanner (Play services and a camera, not on this machine): the formats asked for.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    public static class Builder {
        /** What the camera sees is taken as a code of the format asked for. */
        public Builder setBarcodeFormats(int format, int... more) { return this; }

        public GmsBarcodeScannerOptions build() { return new GmsBarcodeScannerOptions(); }
    }
}
