/*
 * Runs a payment sequence on its own thread while holding the controller's lock: it resets the
 * controller state to 0, then runs begin, confirm, and pay plus finish, each only if the state
 * read just before it matches, and tracks elapsed time.
 */
package unnamed;

// 服务线程类 - 处理支付
public final class ServiceThread extends Thread {
    
    private PayController controller; // 支付控制器
    private final String serviceId; // 服务ID
    private final int money; // 金额
    private final String sgParam;
    
    // 构造函数
    public ServiceThread(PayController controller, String serviceId, int money, String sgParam) {
        this.controller = controller;
        this.serviceId = serviceId;
        this.money = money;
        this.sgParam = sgParam;
    }
    
    // 重写run方法
    public final void run() {
        long startTime = GameCanvas.now();
        long endTime = startTime;
        
        // Other code synchronizing on the same controller waits until the whole sequence ends.
        synchronized (controller) {
            PayController.setState(controller, 0);
            new StringBuffer("serviceId: ").append(serviceId).append("---money: ").append(money).append("---sgparam: ").append(sgParam).toString();
            
            if (PayController.getState(controller) == 0) {
                PayController.begin(controller, serviceId);
                endTime = GameCanvas.now();
            }
            
            // State is re-read after each step, so a step that advances it lets the next step run
            // in this pass; otherwise the sequence stops.
            if (PayController.getState(controller) == 1) {
                PayController.confirm(controller);
                endTime = GameCanvas.now();
            }
            
            if (PayController.getState(controller) == 2) {
                PayController.pay(controller, serviceId, money, sgParam);
                PayController.finish(controller);
                endTime = GameCanvas.now();
            }
            
            new StringBuffer("计费结束，总消耗时间: ").append(endTime - startTime).append("ms").toString();
        }
    }
}
