package moduleinstall.parcel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import app.features.ApiFeatureRequestCreator;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelCreatorsTest {

    @Test
    public void statusUpdateReadsEachFieldByIdAndSkipsUnknownOnes() {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, 4);
        SafeParcelWriter.writeString(parcel, 9, "unknown", false);
        SafeParcelWriter.writeLongObject(parcel, 4, 400L, false);
        SafeParcelWriter.writeLongObject(parcel, 3, 100L, false);
        SafeParcelWriter.writeInt(parcel, 1, 7);
        SafeParcelWriter.writeInt(parcel, 5, 3);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);

        ModuleInstallStatusUpdate update =
                (ModuleInstallStatusUpdate) new ModuleInstallStatusUpdateCreator().createFromParcel(parcel);
        parcel.recycle();

        assertEquals(7, update.getSessionId());
        assertEquals(4, update.getInstallState());
        assertEquals(100L, update.getProgressInfo().getBytesDownloaded());
        assertEquals(400L, update.getProgressInfo().getTotalBytesToDownload());
        assertEquals(3, update.getErrorCode());
    }

    @Test
    public void featureRequestReadsBackWhatTheLibraryWrote() {
        ApiFeatureRequest request = new ApiFeatureRequest(
                Arrays.asList(new Feature("maps", 3L), new Feature("auth", 1L)), true, "three", "four");
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        Object read = new ApiFeatureRequestCreator().createFromParcel(parcel);
        parcel.recycle();

        assertEquals(request, read);
    }
}
