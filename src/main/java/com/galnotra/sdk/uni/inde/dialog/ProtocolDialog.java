/*
 * Shows a consent screen with links to the terms and the privacy policy, and reports whether the
 * user accepts. A static factory creates the fragment and stores the result listener in static
 * fields. onStart binds the layout views and click handlers, then initView builds the tappable
 * link text. The first content panel is shown each time the dialog starts. Cancel switches to the
 * second panel, confirm or agree sends "agree" and dismisses the dialog, and declining finishes
 * the activity and exits the process.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;

public class ProtocolDialog extends CommonDialogFragment implements View.OnClickListener {
    private Dialog dialog;
    private ImageView logo;
    //协议内容
    private LinearLayout mLlProtocolContent1, mLlProtocolContent2;
    private Button mProtocolCancel, mProtocolConfirm, mProtocolNoAgree, mProtocolAgree;

    /**
     * These are static, so the listener set by the latest newInstance call serves whichever
     * instance is showing. onClick reads it without a null check, so newInstance must have run
     * before any button is tapped.
     */
    private static ProtocolDialog mInstance;
    private static IDialogResultListener<String> mIDialogResultListener;

    private String protocolTermUrl;
    private String protocolPolicyUrl;
    private TextView tv;

    /**
     * Each call builds a new fragment and replaces the static instance, the callback and the
     * result listener.
     */
    public static ProtocolDialog newInstance(OnCallDialog callback,
                                             final IDialogResultListener<String> resultListener, boolean cancelable,
                                             OnDialogCancelListener cancelListener) {
        mInstance = new ProtocolDialog();
        mInstance.setCancelable(cancelable);
        mOnCallDialog = callback;
        mIDialogResultListener = resultListener;
        return mInstance;
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        // getDialog is null when the fragment is not hosted as a dialog; then no views are bound
        // and initView is skipped.
        if (dialog == null){
            return;
        }

        this.setRetainInstance(false);
        logo = dialog.findViewById(R.id.iv_title_logo);

        //协议
        mLlProtocolContent1 = dialog.findViewById(R.id.ll_domestic_protocol_content_1);
        mLlProtocolContent2 = dialog.findViewById(R.id.ll_domestic_protocol_content_2);
        // The panels are reset on every start, so a dialog that is shown again after cancel opens
        // on the first panel.
        mLlProtocolContent1.setVisibility(View.VISIBLE);
        mLlProtocolContent2.setVisibility(View.GONE);

        mProtocolCancel = dialog.findViewById(R.id.btn_protocol_cancle);
        mProtocolConfirm = dialog.findViewById(R.id.btn_protocol_confirm);
        mProtocolNoAgree = dialog.findViewById(R.id.btn_protocol_noagree);
        mProtocolAgree = dialog.findViewById(R.id.btn_protocol_agree);
        mProtocolCancel.setOnClickListener(this);
        mProtocolConfirm.setOnClickListener(this);
        mProtocolNoAgree.setOnClickListener(this);
        mProtocolAgree.setOnClickListener(this);

        tv = dialog.findViewById(R.id.protocol_content);
        initView();
    }

    private void initView(){
        String language = Utils.getSystemLanguage();
        // The system language chooses the URL pair, ignoring case: ja and ko add a selected
        // parameter, and any other language uses the plain pair. The URLs are kept in fields that
        // the click spans read when tapped.
        if ("ja".equalsIgnoreCase(language)) {
            protocolTermUrl = "https://www.gamepublisher.example/termofservice?locale=en-US&selected=ja";
            protocolPolicyUrl = "https://www.gamepublisher.example/privacy?locale=en-US&selected=ja";
        }else if("ko".equalsIgnoreCase(language)){
            protocolTermUrl = "https://www.gamepublisher.example/termofservice?locale=en-US&selected=kr";
            protocolPolicyUrl = "https://www.gamepublisher.example/privacy?locale=en-US&selected=kr";
        }else {
            protocolTermUrl = "https://www.gamepublisher.example/termofservice?locale=en-US";
            protocolPolicyUrl = "https://www.gamepublisher.example/privacy?locale=en-US";
        }

        String tips = getResources().getString(R.string.lilith_uni_inde_abroad_protocol_tips);
        String terms = getResources().getString(R.string.lilith_uni_inde_abroad_protocol_terms);
        String policy = getResources().getString(R.string.lilith_uni_inde_abroad_protocol_policy);

        // There is one span object per link because a single span object can cover only one range
        // of the text it ends up in.
        ForegroundColorSpan fcsBlue = new ForegroundColorSpan(Color.parseColor("#007AFF"));
        ForegroundColorSpan fcsBlue2 = new ForegroundColorSpan(Color.parseColor("#007AFF"));

        SpannableString msp1 = new SpannableString(terms);
        msp1.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse(protocolTermUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Opens the URL in whatever app handles ACTION_VIEW for it.
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 0, msp1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp1.setSpan(fcsBlue, 0, msp1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        SpannableString msp2 = new SpannableString(policy);
        msp2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse(protocolPolicyUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 0, msp2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp2.setSpan(fcsBlue2, 0, msp2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The text is the tips string followed directly by the terms and then the policy. No
        // separator is added here, so any spacing must come from the string resources.
        tv.setText(tips);
        tv.append(msp1);
        tv.append(msp2);
        // Without LinkMovementMethod, tapping the text never reaches the ClickableSpan onClick
        // handlers.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean isSetParams() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Cancel keeps the dialog open and switches to the second panel instead of closing.
        if (view == mProtocolCancel) {
            mLlProtocolContent1.setVisibility(View.GONE);
            mLlProtocolContent2.setVisibility(View.VISIBLE);
        } else if (view == mProtocolConfirm || view == mProtocolAgree) {
            //同意并继续
            mIDialogResultListener.onDataResult("agree");
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        } else if (view == mProtocolNoAgree) {
            //不同意则关闭页面并退出应用
            getActivity().finish();
            // The activity is finished and then the whole process exits with status 0, so nothing
            // after this call runs.
            System.exit(0);
        }
    }
}
