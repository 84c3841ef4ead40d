/*
 * Base dialog that installs a fixed frame layout and routes later content calls into that frame's
 * container view. The constructor sets up a titleless, fullscreen, transparent window that ignores
 * touches outside; onCreate then inflates the frame, scales its root and wires the close button to
 * dismiss. Subclasses must call super.onCreate before setting content, because until then no
 * container exists and the setContentView overrides do nothing.
 */
package com.xd.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.xd.sdklib.helper.XDView;

public class XDDialog extends Dialog {

    public XDDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);

        // Window features must be requested before any content is set, so this runs in the
        // constructor, ahead of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super is called directly because the overrides below look for a container that only
        // exists once this frame is inflated.
        super.setContentView(Res.layout(getContext(), "xdsdk__dialog"));

        View root = findViewById("root");
        if (root != null) {
            float scale = XDView.getTransformScale();
            root.setScaleX(scale);
            root.setScaleY(scale);
        }

        // The frame layout must contain a close view, or this call throws.
        findViewById("close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup group = (ViewGroup) findViewById("container");
        if (group != null) {
            // Each setContentView replaces whatever the container held before.
            group.removeAllViews();
            LayoutInflater.from(getContext()).inflate(layoutResID, group);
        }
    }

    @Override
    public void setContentView(View view) {
        ViewGroup group = (ViewGroup) findViewById("container");
        if (group != null) {
            group.removeAllViews();
            group.addView(view);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup group = (ViewGroup) findViewById("container");
        if (group != null) {
            group.removeAllViews();
            group.addView(view, params);
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Unlike setContentView, this adds to the views already in the container.
        ViewGroup group = (ViewGroup) findViewById("container");
        if (group != null) {
            group.addView(view, params);
        }
    }

    protected View findViewById(String idName) {
        // Looks views up by resource name, which Res.id turns into the id passed to the standard
        // lookup.
        return findViewById(Res.id(getContext(), idName));
    }

}
