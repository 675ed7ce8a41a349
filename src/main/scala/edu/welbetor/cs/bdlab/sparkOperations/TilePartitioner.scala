/*
 * Assigns partitions by Int key modulo the configured count; keys of other types fail the cast.
 */
package edu.welbetor.cs.bdlab.sparkOperations

import org.apache.spark.Partitioner;

class TilePartitioner(partitions: Int) extends Partitioner {
  override def numPartitions: Int = partitions

  override def getPartition(key: Any): Int = {
    key.asInstanceOf[Int] % numPartitions
  }
}
