/*
 * Stand-in: the obfuscated Glide module interface that GlideConfiguration implements. No served
 * Glide holds this name, so it extends Glide 3.8.0's GlideModule and hands applyOptions on to a().
 */
package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public interface a extends GlideModule {
    void a(GlideBuilder builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        a(builder);
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
