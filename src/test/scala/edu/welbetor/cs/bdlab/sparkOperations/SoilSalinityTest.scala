/*
 * Tests the soil-salinity command end to end on the test resources, and separately tests the pixel
 * iterator, the tile partitioner and the polygon reader.
 */
package edu.welbetor.cs.bdlab.sparkOperations

import java.nio.file.Files

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.io.Source

class SoilSalinityTest {
  @Test def writesNDVIAndDatesByPixelLocation(): Unit = {
    val out = Files.createTempDirectory("soilsalinity") + "/out"
    CLIOperation.main(Array("soilsalinity", "src/test/resources/polygons.shp", "src/test/resources/scenes", out))
    // Splits each output line at "],(" into the location and its values, drops the two closing
    // characters, and sorts the values so the assertions do not depend on output order.
    def read(path: String) = Source.fromFile(path + "/part-00000").getLines().map { line =>
      val Array(location, values) = line.split("\\],\\(")
      (location, values.dropRight(2).split(",").sorted.mkString(","))
    }.toMap
    val ndvi = read(out)
    assertEquals(84, ndvi.size)
    // Pixel (10, 30) has NDVI values from both scene dates but pixel (11, 30) from only one, which
    // matches the dates output below.
    assertEquals("-0.2948718,0.46601942", ndvi("(Point2D.Double[10.0, 30.0"))
    assertEquals("-0.29073483", ndvi("(Point2D.Double[11.0, 30.0"))
    val dates = read(out + "dates")
    assertEquals("2020-01-01,2020-02-01", dates("(Point2D.Double[10.0, 30.0"))
    assertEquals("2020-02-01", dates("(Point2D.Double[11.0, 30.0"))
  }

  @Test def pixelIteratorYieldsEachPixelValueAndSkipsTheFillOne(): Unit = {
    // The range of columns 10 to 13 in row 2 yields only three values, because one pixel is
    // dropped as fill.
    val ranges = Iterator((0L, (0L, 2, 10, 13)), (0L, (1L, 5, 0, 1)))
    val b4 = "src/test/resources/scenes/2020-01-01/LC08_2020-01-01_B4.TIF"
    assertEquals(List((0L, 110f), (0L, 112f), (0L, 113f), (1L, 100f), (1L, 101f)), new PixelIterator(ranges, Array(b4)).toList)
  }

  @Test def tilePartitionerTakesTheKeyModuloThePartitions(): Unit =
    // Key 7 modulo 3 partitions gives partition 1.
    assertEquals(1, new TilePartitioner(3).getPartition(7))

  @Test def spatialReaderReadsHolesAndParts(): Unit = {
    val sc = new SparkContext("local", "test")
    try {
      val geometries = SpatialReader.readInput(sc, null, "src/test/resources/polygons.shp", "shapefile").collect().map(_.getGeometry)
      assertEquals(76.0, geometries(0).getArea, 0)
      assertEquals(2, geometries(1).getNumGeometries)
      assertEquals(8.0, geometries(1).getArea, 0)
    } finally sc.stop()
  }
}
