/*
 * Handles clicks on a background task's progress indicator. click reads the task state and the
 * views from the base class and passes them to doClick. doClick either reports that the task has
 * ended, reports that the launching page is closed, or opens the progress form on the launching
 * page.
 */
package kd.sihc.soefam.business.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

import org.apache.commons.lang3.StringUtils;

/**
 *  任务进度条点击处理
 *
 */
public class FilPerRuleClickTask extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs evt) {
        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        this.doClick(evt, taskInfo.isTaskEnd(), parentView, this.getMainView());
    }
    public void doClick(ClickEventArgs evt, boolean isTaskEnd, IFormView parentView, IFormView mainView) {
        // The ended-task case is checked first and its entry is cleared through setClearTask, so a
        // finished task never reopens the progress page even if its parent view still exists.
        if (isTaskEnd) {
            evt.setClearTask(true);
            mainView.showMessage(ResManager.loadKDString("任务已经结束","FilPerRuleClickTask_0","sihc-soefam-business", new Object[0]));
        } else if (parentView == null) {
            mainView.showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能打开进度界面。","FilPerRuleClickTask_1","sihc-soefam-business", new Object[0]));
        } else {
            this.showProgressForm(parentView);
        }

    }
    public void showProgressForm(IFormView view) {
        // Nothing opens when a progress form already exists. The modal sch_taskprogress page
        // receives the serialized job info and the task id as custom parameters, and its page id
        // is stored through setProgressPageId after it is shown.
        if (!this.isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (this.getJobFormInfo() != null && !StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
                showParameter.setCaption(this.getJobFormInfo().getCaption());
            }

            if (this.getJobFormInfo() != null) {
                showParameter.getCustomParams().put("ServiceAppId",  this.getJobFormInfo().getJobInfo().getAppId());
            }

            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            view.showForm(showParameter);
            this.getMainView().sendFormAction(view);
            this.setProgressPageId(showParameter.getPageId());
        }

    }
}
