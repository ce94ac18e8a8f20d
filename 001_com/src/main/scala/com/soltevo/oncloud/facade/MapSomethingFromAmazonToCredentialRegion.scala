package com.soltevo.oncloud.facade

import com.soltevo.oncloud.healthcheck.CredentialRegion

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.{ Failure, Success }

trait MapSomethingFromAmazonToCredentialRegion {
  /**
   * Implementers must supply this, since the mapping and recovery below run on it.
   */
  implicit val ec: ExecutionContext

  /**
    * Scatter/gather over the credential regions: calls func for each one and collects every result,
    * keeping a failed region as a Failure instead of failing the whole operation
    */
  def mapSomethingFromAmazonForCredentialRegions[T](credentialRegions: Seq[CredentialRegion], func: (CredentialRegion) => Future[Seq[T]]) = {
    // Future.sequence keeps input order, so the zip pairs each result with its region. If a region
    // appears twice, toMap keeps the last result. An empty input gives an empty map.
    Future.sequence(
      credentialRegions
        // Call the passed in function, getting back a list of Futures which will be completed when each region returns
        .map(func)
        // For each future returned to us, map it such that it is complete whether it succeeds or fails
        .map(_.map(Success(_)).recover { case x => Failure(x) })
    )
      // Zip the result in with its credential region, making it easy to distinguish errors between credentials/regions
      .map(results => credentialRegions.zip(results).toMap)
  }
}
