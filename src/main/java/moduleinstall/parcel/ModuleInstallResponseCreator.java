package moduleinstall.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

/**
 * Rebuilds ModuleInstallResponse: id 1 is an int, id 2 a boolean, the reverse of the availability
 * order.
 */
public final class ModuleInstallResponseCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = C1.a_2.N(parcel);
        // Missing fields default to zero and false.
        int field1 = 0;
        boolean field2 = false;
        // Reads fields by id; unknown ids are skipped
        while (parcel.dataPosition() < end) {
            int header = C1.a_2.D(parcel);
            int fieldId = C1.a_2.v(header);
            if (fieldId == 1) {
                field1 = C1.a_2.F(parcel, header);
            } else if (fieldId != 2) {
                C1.a_2.M(parcel, header);
            } else {
                field2 = C1.a_2.w(parcel, header);
            }
        }
        // Ensures every byte up to the end offset was consumed.
        C1.a_2.u(parcel, end);
        return new ModuleInstallResponse(field1, field2);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new ModuleInstallResponse[i];
    }
}
