/*
 * Full-screen splash content. It inflates layout_splash and sets up its CircleProgressbar as a
 * skip button that counts up over 3 seconds. A tap on the skip view, or the count reaching 100,
 * asks the splash callback held by CustomSplashUtil to close the splash.
 */
package tech.belnevex.core.splash;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tech.belnevex.core.R;
import tech.belnevex.core.utils.MADPLogger;

public class CustomSplashView extends RelativeLayout {
    private CircleProgressbar skipView;

    private ImageView splashImage;
    private View splashLayout;

    public CustomSplashView(Context context) {
        super(context);
        // Inflated with no parent, so layout params on the root of layout_splash are dropped and
        // addView applies default RelativeLayout params.
        splashLayout =  LayoutInflater.from(context).inflate(R.layout.layout_splash,null);
        splashImage = (ImageView) splashLayout.findViewById(R.id.iv_splash);
        skipView = (CircleProgressbar) splashLayout.findViewById(R.id.tv_skip);
        addView(splashLayout);

        splashImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //注意：可给整个视图设置点击事件等逻辑！
            }
        });

        skipView.setOutLineColor(Color.TRANSPARENT); //外圈颜色
        skipView.setInCircleColor(Color.parseColor("#505559")); //圆内颜色
        skipView.setProgressColor(Color.parseColor("#1BB079")); //画笔颜色
        skipView.setProgressLineWidth(5); //画质宽度
        skipView.setProgressType(CircleProgressbar.ProgressType.COUNT);//设置类型
        skipView.setTimeMillis(3000);//设置倒计时时间
        // post defers the first tick, so the listener set on the next line is in place before any
        // progress is reported.
        skipView.reStart();//开始
        skipView.setCountdownProgressListener(1, countdownListener);//设置监听
        skipView.setOnClickListener(new OnClickListener() {//点击事件
            @Override
            public void onClick(View v) {
                // The callback may be unset, and then the tap only logs.
                if(CustomSplashUtil.getInstance().getSplashCallBack()!=null){
                    CustomSplashUtil.getInstance().getSplashCallBack().onCloseSplash();
                }
                MADPLogger.d("CustomSplashView","点击了跳过。。。");
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so this is not null when it is handed to
     * skipView.
     */
    private CircleProgressbar.CountdownProgressListener countdownListener = new CircleProgressbar.CountdownProgressListener() {
        @Override
        public void onCountdownProgress(int countdownId, int progress) {
            // Id 1 matches the one registered above, and 100 is the last value COUNT reports
            // before its run ends.
            if (countdownId == 1 && progress == 100) {
                if(CustomSplashUtil.getInstance().getSplashCallBack()!=null){
                    CustomSplashUtil.getInstance().getSplashCallBack().onCloseSplash();
                }
                MADPLogger.d("CustomSplashView","倒计时结束");
            }
        }
    };
}
