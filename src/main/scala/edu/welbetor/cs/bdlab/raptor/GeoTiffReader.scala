/*
 * Loads one image layer of a GeoTIFF from a Hadoop file system fully into memory, along with its
 * pixel scale, tie point, tile size and optional fill value. It then answers pixel reads and
 * converts between pixel grid and model coordinates. initialize must run before any other method,
 * because every getter reads fields that it sets; close drops the pixel raster.
 */
package edu.welbetor.cs.bdlab.raptor

import java.awt.geom.Point2D
import java.awt.image.{BufferedImage, Raster}
import javax.imageio.ImageIO
import javax.imageio.plugins.tiff.{GeoTIFFTagSet, TIFFDirectory, TIFFImageReadParam}

import org.apache.hadoop.fs.{FileSystem, Path}

class GeoTiffReader {
  var pixels: Raster = null
  // ModelPixelScale (sx, sy, sz) and ModelTiepoint (i, j, k, x, y, z)
  var scale: Array[Double] = null
  var tiePoint: Array[Double] = null
  var fillValue: Float = Float.NaN
  var tileWidth: Int = 0
  var tileHeight: Int = 0

  /**
   * Reads the whole layer eagerly, so the reader and both streams can be released in finally
   * whether parsing succeeds or not. If the noData tag is absent, fillValue stays NaN, and since
   * NaN equals no float, a caller comparing pixels with it skips nothing.
   */
  def initialize(fs: FileSystem, path: Path, layer: Int): Unit = {
    val input = fs.open(path)
    val stream = ImageIO.createImageInputStream(input)
    val reader = ImageIO.getImageReadersByFormatName("tiff").next()
    try {
      reader.setInput(stream)
      val param = new TIFFImageReadParam
      param.setReadUnknownTags(true)
      val image = reader.readAll(layer, param)
      pixels = image.getRenderedImage.asInstanceOf[BufferedImage].getRaster
      val directory = TIFFDirectory.createFromMetadata(image.getMetadata)
      scale = directory.getTIFFField(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE).getAsDoubles
      tiePoint = directory.getTIFFField(GeoTIFFTagSet.TAG_MODEL_TIE_POINT).getAsDoubles
      val noData = directory.getTIFFField(42113)
      if (noData != null)
        fillValue = noData.getAsString(0).trim.toFloat
      tileWidth = reader.getTileWidth(layer)
      tileHeight = reader.getTileHeight(layer)
    } finally {
      reader.dispose()
      stream.close()
      input.close()
    }
  }

  def getNumComponents: Int = pixels.getNumBands

  def getPixelValueAsFloat(x: Int, y: Int, values: Array[Float]): Unit = pixels.getPixel(x, y, values)

  def getFillValue: Float = fillValue

  def getRasterWidth: Int = pixels.getWidth

  def getRasterHeight: Int = pixels.getHeight

  // Columns grow east and rows grow south
  def gridToModel(x: Double, y: Double, point: Point2D.Double): Unit =
    // Example with tie point (0, 0, 0, 100, 200, 0) and scale (30, 30): grid (2.5, 1.5) maps to
    // (175, 155), and modelToGrid maps it back.
    point.setLocation(tiePoint(3) + (x - tiePoint(0)) * scale(0), tiePoint(4) - (y - tiePoint(1)) * scale(1))

  def modelToGrid(x: Double, y: Double, point: Point2D.Double): Unit =
    point.setLocation(tiePoint(0) + (x - tiePoint(3)) / scale(0), tiePoint(1) + (tiePoint(4) - y) / scale(1))

  // Row-major index of the file's tiles; a strip counts as a tile
  def getTileID(x: Int, y: Int): Int =
    // Example: a width of 100 with 16-pixel tiles gives 7 tiles per row, so pixel (40, 20) falls
    // in tile 1 * 7 + 2 = 9.
    y / tileHeight * ((getRasterWidth + tileWidth - 1) / tileWidth) + x / tileWidth

  def close(): Unit = pixels = null
}
