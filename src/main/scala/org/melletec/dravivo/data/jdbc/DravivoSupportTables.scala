package org.melletec.dravivo.data.jdbc

import org.melletec.persistence.infrastructure.jdbc.SlickTableExtensions

trait DravivoSupportTables extends SlickTableExtensions {

  import dbConfig.profile.api._

  final class CaseFileTrackingTable(tag: Tag) extends MelletecTable[CaseFileTrackingRecord](tag, "mx_casefile_tracking") {
    def mxObjectId = column[Long]("mx_object_id")
    def mxObjectType = column[String]("mx_object_type")
    def caseInstanceId = idColumn("case_instance_id")
    def path = column[String]("path")
    def arrayIndex = column[Int]("array_index")
    /**
     * One row per Dravivo object per case and path; arrayIndex and mxObjectType are outside the
     * key, so they cannot tell rows apart.
     */
    lazy val pk = primaryKey(pkName, (mxObjectId, caseInstanceId, path))
    /**
     * Column order must match the CaseFileTrackingRecord field order for mapTo.
     */
    def * : slick.lifted.ProvenShape[CaseFileTrackingRecord] = (mxObjectId, mxObjectType, caseInstanceId, path, arrayIndex).mapTo[CaseFileTrackingRecord]
  }
}
