// Stand-in for ML Kit's code scanner (Play services and a camera, not on this machine): the formats asked for.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    private final int formats;

    private GmsBarcodeScannerOptions(int formats) { this.formats = formats; }

    public int getBarcodeFormats() { return formats; }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... more) {
            formats = format;
            for (int f : more) formats |= f;
            return this;
        }

        public GmsBarcodeScannerOptions build() { return new GmsBarcodeScannerOptions(formats); }
    }
}
