/*
 * Carries the cluster details returned for one Data ONTAP working environment, including its LIFs,
 * version and linked connection.
 */
package com.soltevo.oncloud.rest.workingenvironment.fas.model

import com.soltevo.oncloud.rest.common.model.LifResponse

case class FasInformationResponse (
  id: String,
  clusterState: String,
  clusterLifs: Seq[LifResponse],
  clusterSerialNumber: String,
  clusterSystemId: String,
  clusterName: String,
  clusterVersion: String,
  systemManagerUrl: String,
  fasConnectionPublicId: String,
  fasConnectionName: String)
