/*
 * Copies prepared pixel data, one mip level at a time, into GPU textures through native staging
 * images on the render thread. Video uploads reuse staging sets keyed by side length, kept in an
 * access-ordered map whose tracked size is capped at 16 MiB. Other uploads, and video frames
 * larger than the cap, use a one-off staging set that is closed straight after. clear frees every
 * cached set and resets the count.
 */
package dev.imageblock.display.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.LinkedHashMap;

import org.lwjgl.system.MemoryUtil;

final class TextureUploads {
  private static final long CAPACITY=16L<<20;
  /**
   * The map is in access order, so get moves an entry to the end and iteration starts at the least
   * recently used side.
   */
  private static final LinkedHashMap<Integer,Staging> VIDEO=new LinkedHashMap<>(4,.75F,true);
  private static long bytes;
  static long bytes(){return bytes;}
  static void upload(GpuTexture texture,PreparedTexture pixels,boolean video){
    RenderSystem.assertOnRenderThread();
    if(video&&pixels.bytes()<=CAPACITY){
      var staging=VIDEO.get(pixels.side());
      if(staging==null){
        var needed=pixels.bytes();var it=VIDEO.values().iterator();
        // Evicts from the least recently used end until the new set fits or the map is empty.
        while(bytes+needed>CAPACITY&&it.hasNext()){var old=it.next();bytes-=old.bytes;old.close();it.remove();}
        staging=new Staging(pixels.side());VIDEO.put(pixels.side(),staging);bytes+=needed;
      }
      staging.upload(texture,pixels);return;
    }
    try(var staging=new Staging(pixels.side())){staging.upload(texture,pixels);}
  }
  static void clear(){RenderSystem.assertOnRenderThread();VIDEO.values().forEach(Staging::close);VIDEO.clear();bytes=0;}
  private static final class Staging implements AutoCloseable{
    private final NativeImage[] images;private final java.nio.IntBuffer[] buffers;private final long bytes;
    /**
     * If any allocation fails, close frees the images already made before the failure is rethrown.
     */
    Staging(int side){var count=ImageMipmaps.levels(side,side);images=new NativeImage[count];buffers=new java.nio.IntBuffer[count];bytes=ImageMipmaps.bytes(side,side);try{for(int i=0;i<count;i++){var size=Math.max(1,side>>i);images[i]=new NativeImage(size,size,false);buffers[i]=MemoryUtil.memIntBuffer(images[i].getPointer(),size*size);}}catch(RuntimeException|Error failure){close();throw failure;}}
    /**
     * Each buffer reads and writes its native image's memory; clear resets the position so
     * copyLevel writes from the start on every reuse.
     */
    void upload(GpuTexture texture,PreparedTexture pixels){var encoder=RenderSystem.getDevice().createCommandEncoder();for(int i=0;i<images.length;i++){buffers[i].clear();pixels.copyLevel(i,buffers[i]);encoder.writeToTexture(texture,images[i],i,0,0,0,images[i].getWidth(),images[i].getHeight(),0,0);}}
    @Override public void close(){for(var image:images)if(image!=null)image.close();}
  }
  private TextureUploads(){}
}
