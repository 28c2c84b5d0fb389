/*
 * Weex component that hosts a LineChartView and feeds it from string props: margin as an integer,
 * and ylabel, xlabel and data as comma-separated lists. Each setter writes straight to the host
 * view, and the value is dropped if the view does not exist yet. Only data and render completion
 * ask the view to redraw, so margin and label changes appear at the next draw. Parse errors are
 * logged and leave the previous values in place.
 */
package tech.belnevex.core.weexsupport.component.charts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import tech.belnevex.core.utils.MADPLogger;

/**
 * 折线图组件
 */
public class WXChartLineViewComponent extends WXComponent<LineChartView> {


    public WXChartLineViewComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected LineChartView initComponentHostView(@NonNull Context context) {
        return new LineChartView(context);
    }


    @Override
    public void onRenderFinish(int state) {
        super.onRenderFinish(state);
        if(getHostView() != null){
            // Redraws once Weex finishes rendering, so props applied after data are drawn too.
            getHostView().invalidateView();
        }
    }

    /**
     * 设置边距
     *
     * @param value
     */
    @WXComponentProp(name = "margin")
    public void setMargin(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            if (getHostView() != null) {
                // Surrounding spaces are trimmed before parsing; a non-numeric value throws, is
                // caught below, and keeps the old margin.
                getHostView().setMargin(Integer.parseInt(value.trim()));
            }
        } catch (Exception e) {
            MADPLogger.d("WXChartLineViewComponent::setMargin::异常,"+e.getMessage());
        }
    }

    /**
     * 设置Y轴标签数据
     * 暂时格式为字符串，逗号分割
     */
    @WXComponentProp(name = "ylabel")
    public void setYLable(String value){
        if(TextUtils.isEmpty(value)) {
            return;
        }
        try{
            if(getHostView() != null){
                // split does not trim, so "0, 10" yields " 10", which LineChartView's number
                // parse accepts. split also drops trailing empty tokens; e.g. "a,b,," gives two
                // labels.
                String[] labels = value.split(",");
                if(labels == null || labels.length == 0) {
                    return;
                }
                getHostView().setYlabel(labels);
            }
        }catch (Exception e){
            MADPLogger.d("WXChartLineViewComponent::setYLable::异常,"+e.getMessage());
        }
    }
    /**
     * 设置X轴标签数据
     * 暂时格式为字符串，逗号分割
     */
    @WXComponentProp(name = "xlabel")
    public void setXLable(String value){
        if(TextUtils.isEmpty(value)) {
            return;
        }
        try{
            if(getHostView() != null){
                String[] labels = value.split(",");
                if(labels == null || labels.length == 0) {
                    return;
                }
                getHostView().setXlabel(labels);
            }
        }catch (Exception e){
            MADPLogger.d("WXChartLineViewComponent::setXLable::异常,"+e.getMessage());
        }
    }
    /**
     * 设置数据
     * 暂时格式为字符串，逗号分割
     */
    @WXComponentProp(name = "data")
    public void setData(String value){
        if(TextUtils.isEmpty(value)) {
            return;
        }

        try {
            if(TextUtils.isEmpty(value)){
                return;
            }
            if(getHostView() != null) {
                String[] datas = value.split(",");
                if(value == null || datas.length == 0) {
                    return;
                }
                // Data is the only prop that triggers a redraw by itself, so the labels and margin
                // should be set first.
                getHostView().setData(datas);
                getHostView().invalidateView();
            }
        }catch (Exception e){
            MADPLogger.d("WXChartLineViewComponent::setData::异常,"+e.getMessage());
        }
    }
}
