// Stand-in for the Google Mobile Ads SDK (formats.NativeAd): the plain ad built from a unit id,
// with a headline, a body and solid images.
package com.google.android.gms.ads.formats;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    static class SolidImage extends Image {
        private final Drawable drawable;

        SolidImage(int width, int height, int color) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.eraseColor(color);
            drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }
    }

    final String unitId;
    final AdListener adListener;

    NativeAd(String unitId, AdListener adListener) {
        this.unitId = unitId;
        this.adListener = adListener;
    }

    public CharSequence getHeadline() {
        return "Ad " + unitId;
    }

    public CharSequence getBody() {
        return "A plain ad served for " + unitId;
    }

    public CharSequence getCallToAction() {
        return "Open";
    }

    public List<Image> getImages() {
        return Collections.<Image>singletonList(new SolidImage(600, 314, colorOf(unitId)));
    }

    Image getSmallImage() {
        return new SolidImage(48, 48, colorOf(unitId) ^ 0x00303030);
    }

    /** A mid-tone opaque colour derived from the id, so each unit looks different. */
    static int colorOf(String id) {
        int hash = id == null ? 0 : id.hashCode();
        return 0xFF000000 | (0x404040 + (hash & 0x7F7F7F));
    }
}
