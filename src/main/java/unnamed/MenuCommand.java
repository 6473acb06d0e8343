package unnamed;

// 标题菜单的指令：1 = 开始（新游戏/继续游戏直接进入）
public final class MenuCommand {

    private byte selected;

    // 选中指令 1
    public final void reset() {
        this.selected = 1;
    }

    public final byte getSelected() {
        return this.selected;
    }
}
