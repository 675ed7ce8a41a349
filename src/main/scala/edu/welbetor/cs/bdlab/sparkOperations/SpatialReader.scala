/*
 * Reads a polygon file from the Hadoop file system into memory on the driver, builds a JTS Polygon
 * or MultiPolygon from each polygon record, and parallelizes the resulting features. Records start
 * at byte 100 and follow one after another. Every field is read little-endian except each record's
 * length.
 */
package edu.welbetor.cs.bdlab.sparkOperations

import java.nio.{ByteBuffer, ByteOrder}

import edu.welbetor.cs.bdlab.geolite.{Feature, IFeature}
import edu.welbetor.cs.bdlab.util.UserOptions
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.locationtech.jts.algorithm.Orientation
import org.locationtech.jts.geom.{Coordinate, GeometryFactory, LinearRing, Polygon}

import scala.collection.mutable.ArrayBuffer

object SpatialReader {
  def readInput(sc: SparkContext, opts: UserOptions, path: String, format: String): RDD[IFeature] = {
    val file = new Path(path)
    val input = file.getFileSystem(sc.hadoopConfiguration).open(file)
    val bytes = try input.readAllBytes() finally input.close()
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    val factory = new GeometryFactory
    val features = new ArrayBuffer[IFeature]
    var record = 100
    while (record < bytes.length) {
      val content = record + 8
      // Only records whose type field is 5 become features; the length step below skips all
      // others.
      if (buffer.getInt(content) == 5) {
        val numParts = buffer.getInt(content + 36)
        val numPoints = buffer.getInt(content + 40)
        // The part start indices sit at content + 44, one int each, followed by the points as
        // 16-byte pairs of x and y doubles.
        val points = content + 44 + 4 * numParts
        // Clockwise rings are outer rings; counter-clockwise ones are holes of the outer ring before them
        val polygons = new ArrayBuffer[(LinearRing, ArrayBuffer[LinearRing])]
        for (part <- 0 until numParts) {
          // A part ends where the next one starts, and the last part ends at numPoints; with
          // starts 0 and 5 and 9 points, the rings are points 0–4 and 5–8.
          val end = if (part + 1 < numParts) buffer.getInt(content + 48 + 4 * part) else numPoints
          val ring = (buffer.getInt(content + 44 + 4 * part) until end).map(i =>
            new Coordinate(buffer.getDouble(points + 16 * i), buffer.getDouble(points + 16 * i + 8))).toArray
          if (Orientation.isCCW(ring))
            polygons.last._2 += factory.createLinearRing(ring)
          else
            polygons += ((factory.createLinearRing(ring), new ArrayBuffer[LinearRing]))
        }
        val geometries: Array[Polygon] = polygons.map(p => factory.createPolygon(p._1, p._2.toArray)).toArray
        // A single outer ring gives a Polygon; several give a MultiPolygon.
        features += new Feature(if (geometries.length == 1) geometries(0) else factory.createMultiPolygon(geometries))
      }
      // The length is stored in the opposite byte order, hence reverseBytes, and counts two-byte
      // units; content begins 8 bytes past the record start.
      record = content + 2 * Integer.reverseBytes(buffer.getInt(record + 4))
    }
    sc.parallelize(features)
  }
}
