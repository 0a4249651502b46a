package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * An entity whose code ("none", "ascending" or "descending") is the order chosen for one field in
 * the sorting dialog, with a localized display name.
 */
public class SortingOption
    extends AbstractEntity
{
    private static final long serialVersionUID = -1542869411709725376L;

    String code;

    public SortingOption(NoahContext ctx, EntityCollection schema,
            String code) throws NoahException
    {
        super(ctx,schema);
        setCode(code);
    }

    public String getCode()
    {
        return this.code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    /**
     * For example, code "ascending" looks up the key "Label.sortingOptions.ascending".
     */
    public String getName()
    {
        return StringDictionary.getInstance().getString(
                "Label.sortingOptions." + code);
    }
}
