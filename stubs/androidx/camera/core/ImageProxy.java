// Stand-in for CameraX's androidx.camera.core.ImageProxy (not served here): one planar
// YUV_420_888 frame (Y full size, U and V at half width and height, pixel stride 1).
package androidx.camera.core;

import java.nio.ByteBuffer;

public class ImageProxy implements AutoCloseable{
    private final int width, height;
    private final PlaneProxy[] planes;
    volatile boolean closed;

    ImageProxy(int width, int height, byte[] y, byte[] u, byte[] v){
        this.width = width;
        this.height = height;
        planes = new PlaneProxy[]{new PlaneProxy(y, width), new PlaneProxy(u, width/2),
                new PlaneProxy(v, width/2)};
    }

    public int getWidth(){
        return width;
    }

    public int getHeight(){
        return height;
    }

    public PlaneProxy[] getPlanes(){
        return planes;
    }

    @Override
    public void close(){
        closed = true;
    }

    public static class PlaneProxy{
        private final ByteBuffer buffer;
        private final int rowStride;

        PlaneProxy(byte[] data, int rowStride){
            buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
        }

        public ByteBuffer getBuffer(){
            return buffer;
        }

        public int getRowStride(){
            return rowStride;
        }

        public int getPixelStride(){
            // Fixed at 1; real chroma planes may report 2.
            return 1;
        }
    }
}
