/*
 * Builds LegacyFilterSet objects, giving each one the next unique id taken from the common model
 * factory.
 */
package com.evberen.common.speaker.library.legacy;

import com.evberen.common.model.factory.CommonModelFactory;
import com.evberen.d3.speakerlibrary.model.filters.FilterData;

import java.util.List;

public class LegacyModelFactory extends CommonModelFactory {

    public LegacyFilterSet createLegacyFilterSet(
            List<FilterData> legacyFilterDataList,
            String filterSetId)
    {
        // Each call consumes a new id, even for a null or empty list.
        return new LegacyFilterSet(getNextUniqueId(), legacyFilterDataList, filterSetId);
    }

}
