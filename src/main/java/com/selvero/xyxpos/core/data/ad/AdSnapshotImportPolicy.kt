/*
 * Turns an incoming advertisement snapshot, keyed by table name, into rows ready to import,
 * dropping ad_plan and ad_material rows that fail the object, validation or duplicate-id checks.
 * When any row fails, it reads the local snapshot and, for every plan linked to a failure directly
 * or through shared material ids, keeps the local plan and material rows instead of the incoming
 * ones.
 */
package com.selvero.xyxpos.core.data.ad

import com.alibaba.fastjson.JSON
import java.util.concurrent.CancellationException

internal object AdSnapshotImportPolicy {
    /**
     * Rows of other tables still go through objectRow, so a non-object row there throws out of
     * prepare instead of reaching failed; readLocal runs only when at least one ad row failed.
     */
    fun <T> prepare(
        incoming: Map<String, List<T>>,
        readLocal: () -> Map<String, List<Map<String, Any?>>>,
        validate: (String, Map<String, Any?>) -> Unit,
        failed: (String, T, Exception) -> Unit,
    ): Map<String, List<Map<String, Any?>>> {
        val failures = mutableListOf<Pair<String, T>>()
        val prepared = incoming.mapValues { (table, rawRows) ->
            if (table !in setOf("ad_plan", "ad_material")) return@mapValues rawRows.map { objectRow(it) }
            // Ids that occur more than once in the incoming table are rejected row by row
            val duplicateIds = rawRows.mapNotNull { id(it, "id") }
                .groupingBy { it }.eachCount().filterValues { it > 1 }.keys
            rawRows.mapNotNull { raw ->
                try {
                    objectRow(raw).also { row ->
                        validate(table, row)
                        // Every copy of a repeated id fails, so ids [3, 3, 4] keep only the row
                        // with id 4.
                        require(id(row, "id") !in duplicateIds) {
                            "Duplicate advertisement identity table=$table id=${row["id"]}"
                        }
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    failures += table to raw
                    failed(table, raw, exception)
                    null
                }
            }
        }
        if (failures.isEmpty()) return prepared

        val local = readLocal()
        val localPlans = local["ad_plan"].orEmpty()
        val localMaterials = local["ad_material"].orEmpty()
        val incomingPlanIds = incoming["ad_plan"].orEmpty().mapNotNull { id(it, "id") }.toSet()
        val incomingMaterials = incoming["ad_material"].orEmpty()
        val incomingMaterialIds = incomingMaterials.mapNotNull { id(it, "id") }.toSet()

        // Plans touched by a failed row; these keep their local rows instead of the incoming ones
        val affectedPlans = buildSet {
            failures.forEach { (table, raw) ->
                val materialId = id(raw, "id")
                if (table == "ad_plan") {
                    // A failed plan row without a readable id could be any local plan absent from
                    // the incoming set, so all of those plans become affected.
                    if (materialId != null) add(materialId)
                    else localPlans.mapNotNull { id(it, "id") }.filterTo(this) { it !in incomingPlanIds }
                } else {
                    id(raw, "planId")?.let { add(it) }
                    when {
                        // With a material id, the plans that own that material locally are
                        // affected as well as the row's own planId.
                        materialId != null -> localMaterials
                            .filter { id(it, "id") == materialId }
                            .mapNotNull { id(it, "planId") }.let { addAll(it) }
                        // With neither id nor planId, any local material missing from the incoming
                        // snapshot may be the failed one, so all their plans are affected.
                        id(raw, "planId") == null -> localMaterials
                            .filter { id(it, "id") !in incomingMaterialIds }
                            .mapNotNull { id(it, "planId") }.let { addAll(it) }
                    }
                }
            }
            // Widen to plans that share a material with an affected plan until nothing changes
            val materials = localMaterials + incomingMaterials
            while (true) {
                val size = size
                // Each pass adds the plans of any material id seen under an affected plan; if
                // material 9 sits under plans 5 and 7, affecting 5 pulls in 7, and the loop ends
                // once a pass adds nothing.
                addAll(materials.filter { id(it, "planId") in this }.mapNotNull { id(it, "id") }
                    .toSet().let { ids ->
                        materials.filter { id(it, "id") in ids }.mapNotNull { id(it, "planId") }
                    })
                if (size == this.size) break
            }
        }

        // Materials are matched on planId so a plan and its materials are swapped together:
        // incoming rows of affected plans are removed and their local rows appended.
        return prepared.mapValues { (table, rows) ->
            if (table !in setOf("ad_plan", "ad_material")) return@mapValues rows
            val planKey = if (table == "ad_plan") "id" else "planId"
            rows.filterNot { id(it, planKey) in affectedPlans } +
                local[table].orEmpty().filter { id(it, planKey) in affectedPlans }
        }
    }

    private fun objectRow(raw: Any?): Map<String, Any?> {
        if (raw is Map<*, *> && raw.keys.all { it is String }) {
            @Suppress("UNCHECKED_CAST")
            return raw as Map<String, Any?>
        }
        throw IllegalArgumentException("广告数组项不是对象 raw=${JSON.toJSONString(raw)}")
    }

    /**
     * Yields null for a non-map value or an id that AdRowIdentity.optional rejects with
     * IllegalArgumentException, so a malformed id counts as absent instead of throwing.
     */
    private fun id(raw: Any?, key: String): Long? =
        (raw as? Map<Any?, Any?>)?.let {
            try {
                AdRowIdentity.optional(mapOf(key to it[key]), key)
            } catch (exception: IllegalArgumentException) {
                null
            }
        }
}
