/*
 * Expands each record of polygon index, row and inclusive column range into per-pixel outputs read
 * from the raster file chosen by the record key. The reader is reopened only when the file ID
 * differs from the previous record's, so consecutive records for one file share it. Each call
 * reads from X1 onward, skipping first-band fill values while columns remain, and returns the
 * polygon index with the first band.
 */
package edu.welbetor.cs.bdlab.sparkOperations

import java.awt.geom.Point2D

import edu.welbetor.cs.bdlab.raptor.GeoTiffReader
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

class PixelIterator(iterator: Iterator[(Long, (Long, Int, Int, Int))], rasterPaths: scala.Array[String])
  extends Iterator[(Long, Float)] {

  // X1 = 2, X2 = 1 marks that the current pixel range is used up
  var X1: Int = 2
  var X2: Int = 1
  var Y: Int = -1
  var PolygonIndex: Long = -1
  var TileID: Int = -1
  var FileID: Int = -1
  var raster: GeoTiffReader = null

  override def hasNext: Boolean = (X2 >= X1) || iterator.hasNext

  override def next(): (Long, Float) = {
    if (X1 == 2 && X2 == 1) {
      val x = iterator.next()
      X1 = x._2._3
      X2 = x._2._4
      Y = x._2._2
      PolygonIndex = x._2._1
      // The key holds the file ID in its upper 32 bits
      TileID = (x._1 & 0xffffffff).toInt
      val temp = FileID
      // For key (3L << 32) | 7, FileID is 3 and TileID is 7.
      FileID = (x._1 >> 32).toInt

      // FileID starts at -1, so the first record always opens a reader.
      if (temp != FileID) {
        if (raster != null)
          raster.close()
        val geoTiffFile: Path = new Path(rasterPaths(FileID))
        raster = new GeoTiffReader()
        raster.initialize(geoTiffFile.getFileSystem(new Configuration()), geoTiffFile, 0)
      }
    }

    val pixelValues = new Array[Float](raster.getNumComponents)

    raster.getPixelValueAsFloat(X1, Y, pixelValues)
    X1 = X1 + 1
    while (pixelValues(0) == raster.getFillValue && X2 >= X1) {
      raster.getPixelValueAsFloat(X1, Y, pixelValues)
      X1 = X1 + 1
    }

    val point: Point2D.Double = new Point2D.Double
    raster.gridToModel(X1 - 1, Y, point)

    // After the final record's last column the reader closes, and hasNext turns false because X1
    // exceeds X2.
    if (X1 > X2 && !iterator.hasNext)
      raster.close()
    if (X1 > X2 && iterator.hasNext) {
      X1 = 2
      X2 = 1
    }
    (PolygonIndex, pixelValues(0))

  }
}
