/*
 * A dark, rounded, semi-transparent text bubble that starts invisible and fades in or out over 300
 * ms. showTooltipAnim shifts it sideways, mirrored for right-to-left layouts, sets its text and
 * fades it in. startTooltipAnimation(false) fades it out, and when that fade ends it asks the
 * hosting MainActivity to remove it through its handler. If a fade-in is cancelled, the bubble is
 * set fully visible on a later main-loop pass.
 */
package com.drabevik.hydra.android.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.lanrano.helper.Dir;
import com.lanrano.helper.Res;
import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.utils.FontUtils;

public class TooltipView extends TextView{
    //PUBLIC METHODS
    public TooltipView(Context context, Res res){
        super(context);
        
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        setTypeface(FontUtils.getRobotoLightCached(context));
        // Starts fully transparent so the first fade-in animates up from zero.
        setAlpha(0f);
        
        res.ts(this, 16);
        Dir.setTextAlignment(this, TEXT_ALIGNMENT_VIEW_START);

        int rad = res.s(15);
        // RoundRectShape takes an x and a y radius for each of the four corners, so eight equal
        // values give every corner the same rounding.
        float[] radii = new float[]{rad, rad, rad, rad, rad, rad, rad, rad};
        RoundRectShape shape = new RoundRectShape(radii, null, null);
        ShapeDrawable background = new ShapeDrawable(shape);
        background.getPaint().setColor(0x9A000000);
        Res.setBG(this, background);
        
        int hPadd = res.s(10);
        int vPadd = res.s(5);
        setPadding(hPadd, vPadd, hPadd, vPadd);
    }
    
    public void showTooltipAnim(int offsetX, int stringResId){
        float tx = offsetX;
        // Mirrors the offset for right-to-left layouts, so an offset of 40 becomes -40.
        if(Dir.isRTL()){
            tx *= -1;
        }

        setTranslationX(tx);
        setText(stringResId);
        startTooltipAnimation(true);
    }
    
    public void startTooltipAnimation(final boolean show){
        // Only the end value is given, so the fade starts from the current alpha; a hide begun
        // halfway through a show starts from that partial alpha.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this,
                "alpha", new float[] {show ? 1 : 0});
        
        anim.setInterpolator(new LinearInterpolator());
        anim.addListener(new AnimatorListenerAdapter(){
            // Each call makes a new listener, so these flags belong to one animation only;
            // hasEnded makes a repeated end callback do nothing.
            private boolean hasEnded = false;
            private boolean canceled = false;
            
            @Override
            public void onAnimationCancel(Animator anim){
                canceled = true;
            }
            
            @Override
            public void onAnimationEnd(Animator anim){
                if(hasEnded)
                    return;

                hasEnded = true;

                // A finished hide always reports HANDLER_MSG_TOOLTIP_REMOVE to the activity, even if cancelled;
                // the context must be a MainActivity.
                if(!show){
                    ((MainActivity) getContext()).sendMessagesToHandler(MainActivity.HANDLER_MSG_TOOLTIP_REMOVE, null,
                            0);
                }else if(canceled){
                    // Android still delivers onAnimationEnd after onAnimationCancel, so this
                    // branch runs only for a cancelled show; show is true here, so the posted step
                    // sets alpha to 1.
                    post(new Runnable(){
                        @Override
                        public void run(){
                            setAlpha(show ? 1 : 0);
                        }
                    });
                }
            }
        });
        anim.setDuration(300);
        anim.start();
    }
}
