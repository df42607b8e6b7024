/*
 * Picks camera output and preview sizes against a target size and the device's real display.
 * chooseOutputSize reads the camera2 stream configuration map, shrinks the target to the display
 * when the display is smaller on both sides, and returns the largest supported size that fits, or
 * the smallest size if none fits. choosePreviewSize works on legacy Camera.Parameters. It starts
 * from the size nearest to the target, then prefers the size whose aspect ratio best matches the
 * display among sizes within 10% of the target area. AspectSize stores a size with its long and
 * short sides so that portrait and landscape sizes compare alike.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class CameraSizes {
    static AspectSize getRealDisplaySize(Display display) {
        Point point = new Point();
        display.getRealSize(point);
        return new AspectSize(point.x, point.y);
    }
    /**
     * will be capped to the display size
     */
    static Size chooseOutputSize(
            Display display, CameraCharacteristics characteristics, Class outputClass, Integer format,
            AspectSize maxSize) throws AssertionError {
    /*
    若屏幕的分辨率小于maxSize,则取屏幕的分辨率
     */
        AspectSize displaySize = getRealDisplaySize(display);
        // The cap applies only when the display is strictly smaller on both sides; a 1080x2340
        // display against a 1920x1080 target keeps the target, since 2340 is not below 1920.
        if (displaySize.getLongSide() < maxSize.getLongSide() &&
                displaySize.getShortSide() < maxSize.getShortSide()) {
            maxSize = displaySize;
        }
        StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        assert(configs != null);
        // A null format means support is checked by output class; otherwise by image format on
        // this camera's map. Either failure throws AssertionError.
        if(format == null) {
            if (!StreamConfigurationMap.isOutputSupportedFor(outputClass)) //检查输出格式是否支持
                throw new AssertionError("Assertion failed");
        } else if (!configs.isOutputSupportedFor(format))
            throw new AssertionError("Assertion failed");
        /*
        根据格式,输出类型来获取相机支持的输出尺寸列表,并进行升序排序
         */
        Size[] supportSizes = format == null ? configs.getOutputSizes(outputClass) : configs.getOutputSizes(format) ;
        //按面积升序排序
        Arrays.sort(supportSizes, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                // Sorting by area lets the later scan treat the last index as the largest size.
                return Integer.compare(lhs.getHeight()*lhs.getWidth(), rhs.getHeight()*rhs.getWidth());
            }
        });
        List<AspectSize> exactOfSizes = new ArrayList<>();
        for(Size size :supportSizes){
            exactOfSizes.add(new AspectSize(size.getWidth(),size.getHeight()));
        }
        /*
        从大到小查找不超过maxSize的最大尺寸,都不满足时取最小尺寸
         */
        for (int i = exactOfSizes.size()-1;i >= 0;i--) {
            if (exactOfSizes.get(i).getLongSide() <= maxSize.getLongSide() && exactOfSizes.get(i).getShortSide() <= maxSize.getShortSide()) {
                    return exactOfSizes.get(i).getSize();
            }
        }
        return exactOfSizes.get(0).getSize();
    }


    /**
     * Holds width and height in their given order, plus the larger and smaller of the two,
     * computed once at construction.
     */
    static class AspectSize {
        private Size size;
        private int longSide , shortSide;

        AspectSize(int width, int height) {
            size = new Size(width, height);
            longSide = Math.max(size.getWidth(), size.getHeight());
            shortSide = Math.min(size.getWidth(), size.getHeight());
        }

        int getLongSide() {
            return longSide;
        }
        int getShortSide() {
            return shortSide;
        }
        Size getSize(){
            return size;
        }
    }

    /**
     * 选取预览的尺寸，提高兼容性，减小失真
     */
    static Size choosePreviewSize(
            Display display, Camera.Parameters parameters, AspectSize maxSize) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        AspectSize displaySize = getRealDisplaySize(display);
        //屏幕的长宽比
        float displayAspectRatio = (float)displaySize.getLongSide() / (float)displaySize.getShortSide();
        int locationIndex = -1;
        int sizeSimilarDegree = 99999;
        for (int i = 0; i < sizes.size(); i++) {
            // This is a first guess, used only if no size passes the second pass: the sum of width
            // and height differences, e.g. 1280x720 against 1280x960 scores 240.
            int thisSimilarDegree = Math.abs(sizes.get(i).width - maxSize.getSize().getWidth()) +
                    Math.abs(sizes.get(i).height - maxSize.getSize().getHeight());
            if (thisSimilarDegree < sizeSimilarDegree) {
                locationIndex = i;
                sizeSimilarDegree = thisSimilarDegree;
            }
        }
        //目标面积
        float targetArea = maxSize.getSize().getWidth() * maxSize.getSize().getHeight();
        float bestAspectRatioGap = 100;
        for (int i = 0; i < sizes.size(); i++) {
            //面积相差不到10%时,取长宽比与屏幕最接近的
            float thisRatio = (float)sizes.get(i).width / (float)sizes.get(i).height ;
            float thisArea = sizes.get(i).width * sizes.get(i).height;

            // Both gaps are ratios of at least 1. A 1280x768 size against a 1280x720 target gives
            // about 1.067, inside the 1.1 limit.
            float areaGap = thisArea >= targetArea ?
                                    thisArea / targetArea : targetArea / thisArea ;
            // This compares each size's width divided by height with the display's long-over-short
            // ratio.
            float aspectRatioGap = thisRatio >= displayAspectRatio ?
                                        thisRatio / displayAspectRatio : displayAspectRatio / thisRatio ;
            // The first size that qualifies always replaces the first-pass pick, because the best
            // gap starts at 100. With strict less-than, the earlier index wins a tie.
            if( areaGap < 1.1 &&  aspectRatioGap < bestAspectRatioGap){ //面积相差不大
                    locationIndex = i;
                    bestAspectRatioGap = aspectRatioGap ;
            }
        }
        return new Size(sizes.get(locationIndex).width,sizes.get(locationIndex).height);
    }
}
