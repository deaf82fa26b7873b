package org.melletec.dravivo.data.jdbc

/**
 * One row linking a Dravivo object, by id and type, to a case file path.
 */
final case class CaseFileTrackingRecord(
                                         mxObjectId: Long,
                                         mxObjectType: String,
                                         caseInstanceId: String,
                                         path: String,
                                         arrayIndex: Int
                                       )
