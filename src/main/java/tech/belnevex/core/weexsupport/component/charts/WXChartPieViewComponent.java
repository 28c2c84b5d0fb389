/*
 * Weex component that hosts a PieChartView and maps string props onto it: animEnable,
 * animDuration, ratio, and data as a JSON array of objects with color and percent. The data setter
 * validates each entry, builds PieChartItem values and hands the list to the view. It then calls
 * invalidateView, which animates or redraws depending on whether animEnable was set before that
 * call. Render completion calls invalidateView again.
 */
package tech.belnevex.core.weexsupport.component.charts;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.cache.NumberUtils;

/**
 * 饼状图组件
 */
public class WXChartPieViewComponent extends WXComponent<PieChartView> {

    public WXChartPieViewComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected PieChartView initComponentHostView(@NonNull Context context) {
        return new PieChartView(context);
    }


    @Override
    public void onRenderFinish(int state) {
        super.onRenderFinish(state);
        if(getHostView() != null){
            getHostView().invalidateView();
        }
    }

    /**
     * 设置动画,true,false,
     * @param value
     */
    @WXComponentProp(name = "animEnable")
    public void setAnimEnable(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (getHostView() != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text
            // turns animation off.
            getHostView().setAnimationEnable(Boolean.parseBoolean(value.trim()));
        }
    }

    /**
     * 设置动画时间
     * @param value
     */
    @WXComponentProp(name = "animDuration")
    public void setAnimDuration(String value){
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (getHostView() != null) {
            // The value is neither trimmed nor caught here, so a non-integer value throws
            // NumberFormatException out of this setter.
            getHostView().setAnimDuration(Integer.parseInt(value));
        }
    }

    @WXComponentProp(name = "ratio")
    public void setRatio(String value){
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (getHostView() != null) {
            // The ratio is only stored; PieChartView applies it to the hollow radius at its next
            // size change.
            getHostView().setRatio(Float.parseFloat(value));
        }
    }

    /**
     * 设置数据
     * [{"color":"#ff0000","percent":"0.5"},{"color":"#ff000f","percent":"0.6"}]
     */
    @WXComponentProp(name = "data")
    public void setData(String value){
        if(TextUtils.isEmpty(value)) {
            return;
        }

        try {
            // Malformed JSON, a non-object element (getJSONObject throws), or an unparsable
            // percent or colour abort the whole update through the catch below, leaving the
            // previous data.
            JSONArray arr = new JSONArray(value);
            if(arr != null){
                ArrayList<PieChartItem> list = new ArrayList<>();
                for (int i=0;i<arr.length();i++){
                    JSONObject object = arr.getJSONObject(i);
                    if(null == object){
                        MADPLogger.d("饼状图数据为空，执行跳过忽略本条数据，数据项位置:"+i);
                        continue;
                    }
                    // Entries missing a key, or with a colour rejected by NumberUtils.isColor, are
                    // skipped one by one with a log line, so the remaining slices still draw.
                    if(!object.has("color")){
                        MADPLogger.d("饼状图数据项:"+i+" ，没有属性color,执行跳过忽略本条数据");
                        continue;
                    }
                    if(!object.has("percent")){
                        MADPLogger.d("饼状图数据项:"+i+" ，没有属性percent,执行跳过忽略本条数据");
                        continue;
                    }
                    if(!NumberUtils.isColor(object.getString("color"))){
                        MADPLogger.d("饼状图数据项:"+i+" ，color属性:"+object.getString("color")+" 配置错误,,正确格式如：#5f5f5f,执行跳过忽略本条数据");
                        continue;
                    }
                    PieChartItem item = new PieChartItem();
                    // Percent is read as a string and parsed as a float fraction of the circle;
                    // e.g. "0.5" gives 180 degrees. Nothing checks that the percents sum to 1.
                    item.setPercent(Float.parseFloat(object.getString("percent")));
                    item.setColor(Color.parseColor(object.getString("color")));
                    list.add(item);
                }

                if(getHostView() != null) {
                    // An empty list is still passed on, so the view then draws only its two white
                    // discs.
                    getHostView().setData(list);
                    getHostView().invalidateView();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
