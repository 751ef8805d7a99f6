package app.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelrelio.parent.R;
import com.pelrelio.parent.register.SplashPhoneKid;

/**
 * One page of the set-up wizard (register.SplashPhoneKid). A page's check box tells the wizard
 * that its step may go on (PagerCallbacks.onFlagChanged); the terms page also opens the terms and
 * the privacy text and shows whether each was accepted; the PIN page tells whether a PIN was just
 * mailed (SplashPhoneKid.actualizar) or the parent's own PIN is asked for.
 */
public class OptionsFragment extends Fragment {

    static final int PAGES = 11;

    private static final int[] LAYOUTS = {R.layout.page_welcome, R.layout.page_terms,
            R.layout.page_permissions, R.layout.page_scan, R.layout.page_linked, R.layout.page_pin,
            R.layout.page_recover, R.layout.page_login, R.layout.page_pending, R.layout.page_wait,
            R.layout.page_blocked};

    private PagerCallbacks callbacks;
    private boolean termsAccepted = false;
    private boolean privacyAccepted = false;

    static OptionsFragment newInstance(int page) {
        OptionsFragment fragment = new OptionsFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    void setCallbacks(PagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUTS[requireArguments().getInt("page")], container, false);
        CheckBox check = view.findViewById(R.id.pageCheck);
        if (check != null) {
            check.setOnCheckedChangeListener((box, checked) -> callbacks.onFlagChanged(checked));
        }
        View terms = view.findViewById(R.id.pageTerms);
        if (terms != null) {
            terms.setOnClickListener(v -> callbacks.onTermsRequested());
            view.findViewById(R.id.pagePrivacy).setOnClickListener(v -> callbacks.onPrivacyRequested());
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshView();
    }

    public void setTermsAccepted(boolean accepted) {
        termsAccepted = accepted;
        refreshView();
    }

    public void setPrivacyAccepted(boolean accepted) {
        privacyAccepted = accepted;
        refreshView();
    }

    public void refreshView() {
        View view = getView();
        if (view == null) {
            return;
        }
        CheckedTextView terms = view.findViewById(R.id.pageTerms);
        if (terms != null) {
            terms.setChecked(termsAccepted);
            ((CheckedTextView) view.findViewById(R.id.pagePrivacy)).setChecked(privacyAccepted);
        }
        TextView pin = view.findViewById(R.id.pinText);
        if (pin != null) {
            pin.setText(SplashPhoneKid.actualizar ? R.string.page_pin_mailed : R.string.page_pin);
        }
    }
}
