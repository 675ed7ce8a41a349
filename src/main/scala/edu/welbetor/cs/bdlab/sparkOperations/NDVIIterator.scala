/*
 * Turns sorted pixel ranges, each keyed by a file ID in the upper 32 bits, into one (location,
 * NDVI, date) tuple per kept pixel. The band-4 and band-5 rasters are opened from the directory at
 * that file ID and reopened only when the ID changes, so all ranges of one file should arrive
 * together.
 */
package edu.welbetor.cs.bdlab.sparkOperations

import java.awt.geom.Point2D
import java.io.File

import edu.welbetor.cs.bdlab.raptor.GeoTiffReader
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

/**
 * Yields the location, the NDVI and the date (the raster directory's name) of each pixel of the sorted ranges.
 */
class NDVIIterator(iterator: Iterator[(Long, (Int, Int, Int, Int))], rasterDirectories: Array[File],
                   dates: Array[String]) extends Iterator[(Point2D.Double, Float, String)] {

  // X1 > X2 marks that the current pixel range is used up
  var X1: Int = 0
  var X2: Int = -1
  var Y: Int = -1
  var FileID: Int = -1
  var red: GeoTiffReader = null
  var nearInfrared: GeoTiffReader = null

  /**
   * True while the current range still has pixels or the upstream iterator has more ranges.
   */
  override def hasNext: Boolean = (X2 >= X1) || iterator.hasNext

  override def next(): (Point2D.Double, Float, String) = {
    if (X1 > X2) {
      val x = iterator.next()
      // The value fields are (polygon, y, x1, x2); the polygon index is not used here.
      X1 = x._2._3
      X2 = x._2._4
      Y = x._2._2
      val temp = FileID
      FileID = (x._1 >> 32).toInt
      if (temp != FileID) {
        red = open("b4.tif")
        nearInfrared = open("b5.tif")
      }
    }

    val redValues = new Array[Float](red.getNumComponents)
    red.getPixelValueAsFloat(X1, Y, redValues)
    X1 = X1 + 1
    // Skips band-4 fill pixels as PixelIterator does
    while (redValues(0) == red.getFillValue && X2 >= X1) {
      red.getPixelValueAsFloat(X1, Y, redValues)
      X1 = X1 + 1
    }
    val nearInfraredValues = new Array[Float](nearInfrared.getNumComponents)
    // X1 - 1 is the last red pixel read, so both bands sample the same pixel. Example:
    // near-infrared 0.5 and red 0.2 give (0.5 - 0.2) / (0.5 + 0.2) ≈ 0.43.
    nearInfrared.getPixelValueAsFloat(X1 - 1, Y, nearInfraredValues)

    val point = new Point2D.Double
    red.gridToModel(X1 - 1, Y, point)
    (point, (nearInfraredValues(0) - redValues(0)) / (nearInfraredValues(0) + redValues(0)), dates(FileID))
  }

  def open(band: String): GeoTiffReader = {
    // Takes the first file whose lowercased name ends with the band suffix, so a name ending in
    // _B4.TIF matches b4.tif; get throws if no file matches.
    val file = new Path(rasterDirectories(FileID).listFiles().find(_.getName.toLowerCase.endsWith(band)).get.toString)
    val raster = new GeoTiffReader
    raster.initialize(file.getFileSystem(new Configuration), file, 0)
    raster
  }
}
