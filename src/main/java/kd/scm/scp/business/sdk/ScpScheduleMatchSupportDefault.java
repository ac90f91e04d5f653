/*
 * Implements IScpScheduleMatchSupport by passing each of its three methods straight to the
 * interface's own default implementation, so this class adds no behavior of its own.
 */
package kd.scm.scp.business.sdk;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sdk.scm.scp.extpoint.IScpScheduleMatchSupport;

public class ScpScheduleMatchSupportDefault implements IScpScheduleMatchSupport {
  @Override
  public Map<String, String> assembleExtPro() {
    return IScpScheduleMatchSupport.super.assembleExtPro();
  }

  @Override
  public Map<String, String> assembleExtPro2Order() {
    return IScpScheduleMatchSupport.super.assembleExtPro2Order();
  }

  @Override
  public QFilter fixExtQFilter() {
    return IScpScheduleMatchSupport.super.fixExtQFilter();
  }

}
