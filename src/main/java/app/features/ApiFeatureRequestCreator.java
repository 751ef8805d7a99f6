/*
 * Rebuilds an ApiFeatureRequest from a SafeParcel-encoded Parcel. It reads the object header to
 * find where the object's data ends, then walks field headers up to that point, keeping each known
 * field and skipping any other id. newArray supplies typed arrays for the Parcelable machinery.
 */
package app.features;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.ArrayList;

public final class ApiFeatureRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned value is the end position of this object's data, and it bounds the loop
        // below.
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList arrayList = null;
        String str = null;
        boolean z = false;
        String str2 = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            // Field ids map as follows: 1 is a typed list of Feature, 2 is a boolean, and 3 and 4
            // are strings. A field that never arrives keeps its null or false default.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            SafeParcelReader.skipUnknownField(parcel, readHeader);
                        } else {
                            str = SafeParcelReader.createString(parcel, readHeader);
                        }
                    } else {
                        str2 = SafeParcelReader.createString(parcel, readHeader);
                    }
                } else {
                    z = SafeParcelReader.readBoolean(parcel, readHeader);
                }
            } else {
                arrayList = SafeParcelReader.createTypedList(parcel, readHeader, Feature.CREATOR);
            }
        }
        // Throws if the read position is not exactly at the end offset, so a malformed or
        // truncated parcel is rejected.
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        // Field 3 becomes the third constructor argument and field 4 the fourth.
        return new ApiFeatureRequest(arrayList, z, str2, str);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ApiFeatureRequest[i];
    }
}
