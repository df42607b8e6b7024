/*
 * Marker interface extending Android's Parcelable, adding no members.
 */
package com.sybedor;

import android.os.Parcelable;

public interface ParcelableSource extends Parcelable {}
