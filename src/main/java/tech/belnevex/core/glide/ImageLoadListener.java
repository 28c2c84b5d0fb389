/*
 * Implemented by the screens that show a placeholder image. After Glide has loaded the image,
 * PlaceHolderImageProcessor reports the tag the placeholder view carries, so the screen can still
 * find and remove that view by tag.
 */
package tech.belnevex.core.glide;

public interface ImageLoadListener {

    void setPlaceholderTag(Object tag);
}
