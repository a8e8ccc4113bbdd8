// Stand-in for the platform's form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    Object getControl(String key);
}
