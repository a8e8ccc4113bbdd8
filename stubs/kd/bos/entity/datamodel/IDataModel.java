// Stand-in for the platform's form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String name);

    DynamicObjectCollection getEntryEntity(String name);
}
