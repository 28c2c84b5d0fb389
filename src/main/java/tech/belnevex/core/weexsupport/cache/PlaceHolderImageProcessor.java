/*
 * Sizes and fills placeholder images inside a FrameLayout, either on a caller's view, on a new
 * view added to the activity's content root, or from a drawable resource. Width and height arrive
 * as strings: in logo mode they are dp values scaled by screen density, and the image sits at the
 * bottom with FIT_CENTER; otherwise they are raw pixels or, when missing or non-positive,
 * MATCH_PARENT with CENTER_CROP. Image bytes are decoded by Glide, and names ending in ".gif" are
 * loaded as animated GIFs whose source data is disk-cached.
 */
package tech.belnevex.core.weexsupport.cache;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import tech.belnevex.core.glide.ImageLoadListener;
import tech.belnevex.core.utils.MADPLogger;

/**
 * 占位图片及logo显示处理类
 */
public class PlaceHolderImageProcessor {

	/**
	 * 有pic占位图显示
	 */
	public static void showImageWithLogo(Activity activity, ImageView imageView, byte [] imageByte, String imageName, String pageWidth, String pageHeight, String logoBottomMarginDP, String logoGravityBottom, String logoWidthDP, String logoHeighDP){
		MADPLogger.d("PlaceHolderImageProcessor--[process]--process:"+"activity:"+(activity)+" ,imageview:"+(imageView)+
				" ,imagebyte:"+(imageByte==null)+
				" ,imagebyte.length:"+(imageByte==null?0:imageByte.length)+
				" ,imageName:"+(imageName)+" ,width:"+(pageWidth)+" ,height:"+(pageHeight)+
				" ,logoBottomMarginDP:"+(logoBottomMarginDP)+
				" ,logoGravityBottom:"+(logoGravityBottom)+
				" ,logoWidthDP:"+(logoWidthDP)+
				" ,logoHeighDP:"+(logoHeighDP));
		// A missing activity or view, or an empty byte array, makes the call a no-op, leaving the
		// view's layout and tag untouched.
		if(activity==null || imageView==null || imageByte==null ||imageByte.length<=0){
			return;
		}
		boolean isGravityBottom = false;
		// Only the exact string "true" selects logo mode; "TRUE", null or empty fall through to
		// page-size mode.
		if(!TextUtils.isEmpty(logoGravityBottom)&& "true".equals(logoGravityBottom)){
			isGravityBottom = true;
		}
		if(isGravityBottom){//logo展示处理
			float factor;
			FrameLayout.LayoutParams params;
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			factor = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5）
			// Both logo dimensions must pass NumberUtils.isNumeric and be positive; otherwise the
			// logo keeps its intrinsic size via WRAP_CONTENT.
			boolean isWHNum = NumberUtils.isNumeric(logoWidthDP) && NumberUtils.isNumeric(logoHeighDP);
			if(isWHNum){
				int width = Integer.parseInt(logoWidthDP);
				int height = Integer.parseInt(logoHeighDP);
				if(width>0 && height>0){
					// dp are converted to pixels by density: 100 by 40 dp at density 2.0 gives 200
					// by 80 px.
					params = new FrameLayout.LayoutParams((int)(width*factor), (int)(height*factor));//按屏幕密度换算
				}else{
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);//默认为图片大小
				}
			}else{
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);//默认为图片大小
			}
			if(NumberUtils.isNumeric(logoBottomMarginDP)){
				// The bottom margin is scaled the same way, e.g. 20 dp at density 3.0 becomes 60
				// px, and it applies in either size branch.
				params.bottomMargin = (int) (factor*Integer.parseInt(logoBottomMarginDP));
			}
			params.gravity = Gravity.BOTTOM | Gravity.CENTER;
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			MADPLogger.d("PlaceHolderImageProcessor--[process]--process:"+"activity:"+(activity)+" ,factor:"+(factor)+
					" ,bottomMargin:"+(params.bottomMargin)+" ,width:"+(params.width)+" ,height:"+(params.height));
		}else {
			FrameLayout.LayoutParams params;
			boolean isWHNum = NumberUtils.isNumeric(pageWidth) && NumberUtils.isNumeric(pageHeight);
			if(isWHNum){
				int width = Integer.parseInt(pageWidth);
				int height = Integer.parseInt(pageHeight);
				if(width>0 && height>0){
					// Page dimensions are taken as pixels with no density scaling, unlike the logo
					// dimensions above.
					params = new FrameLayout.LayoutParams(width,height);//按指定像素大小
				}else{
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);//默认铺满父布局
				}
			}else{
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);//默认铺满父布局
			}
			params.gravity = Gravity.CENTER;
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// The caller's tag is saved and cleared before the load, so whatever tag the view carries
		// afterwards was set by the load itself.
		Object targetTag = imageView.getTag();//记录当前的Tag
		imageView.setTag(null);
		if(imageName.endsWith(".gif")){
			RequestOptions requestOptions = new RequestOptions();
			// DiskCacheStrategy.DATA caches the undecoded GIF bytes rather than transformed
			// frames.
			requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
			Glide.with(activity).asGif().apply(requestOptions).load(imageByte).into(imageView);
		}else{
			Glide.with(activity).load(imageByte).into(imageView);
		}

		// An ImageLoadListener activity is told the resulting tag: the restored original if the
		// load left none, or else the tag the load set; any other activity leaves the view with a
		// null tag.
		if(activity instanceof ImageLoadListener){
			//图片加载之后设置其Tag
			if(imageView.getTag()==null) {//Glide未设置Tag时恢复原Tag
				imageView.setTag(targetTag);
				((ImageLoadListener) activity).setPlaceholderTag(targetTag);
			}else{
				((ImageLoadListener)activity).setPlaceholderTag(imageView.getTag());
			}
			MADPLogger.d("PlaceHolderImageProcessor setTag:: "+imageView.getTag());
		}else{
			imageView.setTag(null);
			MADPLogger.d("PlaceHolderImageProcessor setTag null !");
		}
	}

	/**
	 * 有pic占位图显示
	 */
	public static void addImageWithLogo(Activity activity, byte [] imageByte, String imageName, String pageWidth, String pageHeight, String logoBottomMarginDP, String logoGravityBottom, String logoWidthDP, String logoHeighDP){
		MADPLogger.d("PlaceHolderImageProcessor--[process]--process:"+"activity:"+(activity)+" ,imagebyte:"+(imageByte==null)
				+" ,imagebyte.length:"+(imageByte==null?0:imageByte.length)+" ,imageName:"+(imageName)+" ,width:"+(pageWidth)+" ,height:"+(pageHeight)+" ,logoBottomMarginDP:"+(logoBottomMarginDP)+" ,logoGravityBottom:"+(logoGravityBottom)+" ,logoWidthDP:"+(logoWidthDP)+" ,logoHeighDP:"+(logoHeighDP));
		if(null==activity){return;}
		if(imageByte==null ||imageByte.length<=0){
			return;
		}
		FrameLayout.LayoutParams params;
		// The placeholder goes into the window's content FrameLayout, which is why
		// FrameLayout.LayoutParams are built below.
		ViewGroup viewgroup = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		MADPLogger.d("PlaceHolderImageProcessor--[process]--process:"+"start process"+" ,viewgroup.getChildCount():"+(viewgroup.getChildCount()));
		//已有多个子控件时不再添加
		if(viewgroup.getChildCount()>1){
			return;
		}
		boolean isGravityBottom = false;
		if(!TextUtils.isEmpty(logoGravityBottom)&& "true".equals(logoGravityBottom)){
			isGravityBottom = true;
		}
		// A fresh ImageView is created on every call that gets this far; it is never stored, so
		// only the view hierarchy keeps it.
		ImageView placeholderImageView = new ImageView(activity);
		if(isGravityBottom){//logo展示处理
			float factor;
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			factor = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5）
			boolean isWHNum = NumberUtils.isNumeric(logoWidthDP) && NumberUtils.isNumeric(logoHeighDP);
			if(isWHNum){
				int width = Integer.parseInt(logoWidthDP);
				int height = Integer.parseInt(logoHeighDP);
				if(width>0 && height>0){
					params = new FrameLayout.LayoutParams((int)(width*factor), (int)(height*factor));//按屏幕密度换算
				}else{
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);//默认为图片大小
				}
			}else{
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);//默认为图片大小
			}
			if(NumberUtils.isNumeric(logoBottomMarginDP)){
				params.bottomMargin = (int) (factor*Integer.parseInt(logoBottomMarginDP));
			}
			// Unlike showImageWithLogo, the logo is centered only horizontally.
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			placeholderImageView.setLayoutParams(params);
			placeholderImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			MADPLogger.d("PlaceHolderImageProcessor--[process]--process:"+"activity:"+(activity)
					+" ,factor:"+(factor)+" ,bottomMargin:"+(params.bottomMargin)
					+" ,width:"+(params.width)+" ,height:"+(params.height));
		}else {
			boolean isWHNum = NumberUtils.isNumeric(pageWidth) && NumberUtils.isNumeric(pageHeight);
			if(isWHNum){
				int width = Integer.parseInt(pageWidth);
				int height = Integer.parseInt(pageHeight);
				if(width>0 && height>0){
					params = new FrameLayout.LayoutParams(width,height);//按指定像素大小
				}else{
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);//默认铺满父布局
				}
			}else{
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);//默认铺满父布局
			}
			params.gravity = Gravity.CENTER;
			placeholderImageView.setLayoutParams(params);
			placeholderImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// The view is attached before the load starts and stays attached; nothing here removes it.
		viewgroup.addView(placeholderImageView);
		if(imageName.endsWith(".gif")){
			RequestOptions requestOptions = new RequestOptions();
			requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
			Glide.with(activity).asGif().apply(requestOptions).load(imageByte).into(placeholderImageView);
		}else{
			Glide.with(activity).load(imageByte).into(placeholderImageView);
		}
	}

	/**
	 * 单纯使用图片显示占位图
	 */
	public static void setPlaceholderResource(Activity activity, ImageView imageView, String pageWidth, String pageHeight, String scaleType, int resID){
		MADPLogger.d("PlaceHolderImageProcessor--[process]--process:"+"activity:"+(activity)+" ,imageview:"+(imageView)+
				" ,width:"+(pageWidth)+" ,height:"+(pageHeight)+" ,scaleType:"+scaleType+" ,resourceID:"+(resID));
		// A resID of 0 is never a valid Android resource, so it ends the call along with a missing
		// activity or view.
		if(activity==null || imageView==null ||resID==0){
			return;
		}
		FrameLayout.LayoutParams params;
		boolean isWHNum = NumberUtils.isNumeric(pageWidth) && NumberUtils.isNumeric(pageHeight);
		if(isWHNum){
			int width = Integer.parseInt(pageWidth);
			int height = Integer.parseInt(pageHeight);
			if(width>0 && height>0){
				params = new FrameLayout.LayoutParams(width, height);//按指定像素大小
			}else{
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);//默认铺满父布局
			}
		}else{
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);//默认铺满父布局
		}
		params.gravity = Gravity.CENTER;
		imageView.setLayoutParams(params);
		imageView.setScaleType(parseScaleType(scaleType,ImageView.ScaleType.CENTER_CROP));
		// The resource is set as the image, so the scale type chosen above places it.
		imageView.setImageResource(resID);
	}

	private static ImageView.ScaleType parseScaleType(String type,ImageView.ScaleType defaultType){
		MADPLogger.d("PlaceHolderImageProcessor--[process]--getScaleType:"+  "type:" + type );
		if(TextUtils.isEmpty(type)){return defaultType;}

		try{
			// Matches the upper-cased string against ScaleType constant names: "fit_xy" yields
			// FIT_XY, while an unknown name such as "stretch" throws IllegalArgumentException,
			// which is logged and turns into defaultType.
			ImageView.ScaleType scaleType = ImageView.ScaleType.valueOf(type.toUpperCase());
			MADPLogger.d("PlaceHolderImageProcessor--[process]--scaleType:"+  "type:" + scaleType );
			return scaleType;
		}catch (IllegalArgumentException ex){
			MADPLogger.d("PlaceHolderImageProcessor--[process]--getScaleType:"+  "type error:" + ex.getMessage() );
			ex.printStackTrace();
		}
		return defaultType;
	}
}
