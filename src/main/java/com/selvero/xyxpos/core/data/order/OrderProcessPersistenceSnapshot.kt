/*
 * Groups the links, boundaries, tasks and backend acknowledgements that mergeImportedPersistence
 * takes as separate lists; each defaults to empty.
 */
package com.selvero.xyxpos.core.data.order

data class OrderProcessPersistenceSnapshot(
    val links: List<OrderProcessOrderLinkEntity> = emptyList(),
    val boundaries: List<OrderProcessUploadBoundaryEntity> = emptyList(),
    val tasks: List<OrderProcessUploadTaskEntity> = emptyList(),
    val backendAcknowledgements: List<OrderBackendAcknowledgementEntity> = emptyList(),
)
