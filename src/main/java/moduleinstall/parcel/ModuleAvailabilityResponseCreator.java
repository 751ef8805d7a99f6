package moduleinstall.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;

/**
 * Rebuilds ModuleAvailabilityResponse from a parcel: id 1 is a boolean, id 2 an int.
 */
public final class ModuleAvailabilityResponseCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = C1.a_2.N(parcel);
        // Absent fields keep these defaults, false and zero.
        boolean field1 = false;
        int field2 = 0;
        // Reads fields by id; unknown ids are skipped
        while (parcel.dataPosition() < end) {
            int header = C1.a_2.D(parcel);
            int fieldId = C1.a_2.v(header);
            if (fieldId == 1) {
                field1 = C1.a_2.w(parcel, header);
            } else if (fieldId != 2) {
                C1.a_2.M(parcel, header);
            } else {
                field2 = C1.a_2.F(parcel, header);
            }
        }
        // Checks the read position ended exactly at the object's end.
        C1.a_2.u(parcel, end);
        return new ModuleAvailabilityResponse(field1, field2);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new ModuleAvailabilityResponse[i];
    }
}
