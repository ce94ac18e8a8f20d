/*
 * Health report for an AWS region, tagged with the AWS response type by default.
 */
package com.soltevo.oncloud.rest.healthcheck.model

case class AwsHealthResponse
(
  region: String,
  ec2Status: String,
  cloudFormationStatus: String,
  healthResponseType: String = HealthResponseType.AWS.toString
)
