package com.plugin.coinsandpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoManager;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoinsAndPointTest {
    /**
     * Exact chat texts the plug-in sends; tests compare whole printed lines, so a changed message
     * fails them.
     */
    private static final String NO_PERM = "§c你没有权限执行此命令";
    private static final String OFFLINE = "§c目标玩家不在线";
    private static final String NUMBER_ERROR = "§c数量无效";
    private static final String CONFIRMED = "§a操作已确认并执行";
    private static final String FORBID = "§c操作失败：余额不能为负数或超过上限";

    /**
     * A new empty folder for each test, so config and saved balances only carry over between
     * servers started within one test.
     */
    @TempDir
    Path folder;

    private Path pluginFile(String name) {
        return folder.resolve("plugins/CoinsAndPoint/" + name);
    }

    /**
     * One /money reply as printed to the player, e.g. money("bob", 5, 3) gives "[bob] §e你的金币: §65
     * §e点券: §b3" and a newline.
     */
    private static String money(String player, long coins, long point) {
        return "[" + player + "] §e你的金币: §6" + coins + " §e点券: §b" + point + "\n";
    }

    // Operator alice adds to an online player's balance: the command, then its confirmation.
    private static void give(TestServer server, String currency, String player, long amount) {
        String line = "alice /" + currency + " add " + player + " " + amount;
        // /money makes the target player online, since commands aimed at offline players fail with
        // OFFLINE; the first typing of line only asks for confirmation, so it is typed twice and
        // only the second reply must end in CONFIRMED.
        server.type("op alice", player + " /money");
        assertTrue(server.type(line, line).endsWith(CONFIRMED + "\n"));
    }

    // The plug-in's own config.yml with one text replaced, written where the server reads it.
    private void writeConfig(String target, String replacement) throws IOException {
        try (InputStream resource = getClass().getResourceAsStream("/config.yml")) {
            String text = new String(resource.readAllBytes(), StandardCharsets.UTF_8);
            // Fails at once if the resource no longer holds target, since replace would otherwise
            // leave the text unchanged and the test would silently run on defaults.
            assertTrue(text.contains(target));
            // Written before the server starts, so the plug-in reads the changed text when it is
            // enabled.
            Files.createDirectories(pluginFile("config.yml").getParent());
            Files.writeString(pluginFile("config.yml"), text.replace(target, replacement));
        }
    }

    @Test
    void startWritesConfigRegistersCommandsAndLogs() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // The load message carries the plug-in's version, so a version bump must change this
            // line.
            assertTrue(server.output().contains("[INFO] [CoinsAndPoint] CoinsAndPoint 0.1.4 已加载"));
            assertTrue(Files.readString(pluginFile("config.yml")).contains("transfer-tax:"));
            // /pay with no arguments prints nothing while the other three print one line each, so
            // three lines and no "Unknown command" show all four commands are registered.
            String said = server.type("bob /money", "bob /coins", "bob /point", "bob /pay");
            assertEquals(3, said.lines().count());
            assertFalse(said.contains("Unknown command"));
        }
    }

    @Test
    void badOrOutOfRangeTaxRateFallsBackOrIsClamped() throws Exception {
        writeConfig("coins: 0\n  point: 10", "coins: abc\n  point: 150");
        try (TestServer server = new TestServer(folder)) {
            assertTrue(server.output().contains("[WARNING] [CoinsAndPoint] coins 转账税率格式无效，已使用默认值 0%"));
            assertTrue(server.output().contains("[WARNING] [CoinsAndPoint] point 转账税率必须在 0-100 之间，已调整为 100%"));
            // Bob needs points and coins to pay with; give also makes alice an operator.
            give(server, "point", "bob", 10);
            give(server, "coins", "bob", 10);
            // The point rate clamped to 100% takes all 10 as tax and nothing arrives; the coins
            // rate fell back to 0%, so all 10 arrive.
            assertTrue(server.type("bob /pay point alice 10").contains("税费 10，对方到账 0"));
            assertTrue(server.type("bob /pay coins alice 10").contains("税费 0，对方到账 10"));
            // Alice ends with only the 10 coins, since the point payment reached her as 0.
            assertEquals(money("alice", 10, 0), server.type("alice /money"));
        }
    }

    @Test
    void missingTransferTaxIsWrittenBackWithDefaults() throws Exception {
        // Removes the whole transfer-tax section, keys and values, from the written config.
        writeConfig("transfer-tax:\n  coins: 0\n  point: 10\n", "");
        // One start and stop with no commands typed is enough for the section to be written back.
        new TestServer(folder).close();
        String written = Files.readString(pluginFile("config.yml"));
        assertTrue(written.contains("transfer-tax:\n  coins: 0\n  point: 10\n"), written);
    }

    @Test
    void moneyShowsBothBalances() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            give(server, "coins", "bob", 5);
            give(server, "point", "bob", 3);
            assertEquals(money("bob", 5, 3), server.type("bob /money"));
        }
    }

    @Test
    void coinsAndPointShowOneBalance() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            give(server, "point", "bob", 3);
            // Each single-balance command prints its own line with its own colour codes, coins
            // before point here.
            assertEquals("[bob] §e你的金币: §60\n[bob] §e你的点券: §b3\n", server.type("bob /coins", "bob /point"));
        }
    }

    @Test
    void operatorAddsAndTakesAfterConfirming() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.type("op alice", "bob /money");
            // The first typing only announces the change and the 30 second window; the balance is
            // untouched until the repeat.
            assertEquals("[alice] §e即将给予 bob 7，请在 30 秒内再次输入相同命令确认\n", server.type("alice /coins add bob 7"));
            assertEquals("[alice] " + CONFIRMED + "\n", server.type("alice /coins add bob 7"));
            assertTrue(server.type("alice /coins take bob 2").contains("§e即将扣除 bob 2"));
            server.type("alice /coins take bob 2");
            // 7 added and 2 taken leave bob 5.
            assertEquals(money("bob", 5, 0), server.type("bob /money"));
            assertEquals("[bob] " + NO_PERM + "\n", server.type("bob /coins add bob 5"));
            // carol has never typed a line, so she is not online.
            assertEquals("[alice] " + OFFLINE + "\n", server.type("alice /coins add carol 5"));
            // A missing amount and an unknown operation print nothing at all.
            assertEquals("", server.type("alice /coins add bob", "alice /coins give bob 5"));
        }
    }

    @Test
    void confirmationIsUsedOnceAndOnlyBySameCommand() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            give(server, "coins", "bob", 5);
            // give already used its confirmation, so the same add prompts again instead of adding
            // a second 5.
            assertTrue(server.type("alice /coins add bob 5").contains("即将给予"));
            // The same arguments for the other currency are another command.
            assertTrue(server.type("alice /point add bob 5").contains("即将给予"));
            // Neither prompt changed anything, so bob still has only the 5 from give.
            assertEquals(money("bob", 5, 0), server.type("bob /money"));
        }
    }

    @Test
    void badAmountsAndLimitsChangeNothing() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // 2147483647 points, the upper bound the later adds run into.
            give(server, "point", "bob", Integer.MAX_VALUE);
            // Zero, negative, non-numeric and one past the int range are all rejected before any
            // prompt.
            for (String amount : new String[] {"0", "-1", "x", "2147483648"}) {
                assertEquals("[alice] " + NUMBER_ERROR + "\n", server.type("alice /point add bob " + amount));
            }
            // The same one-past-int amount is accepted for coins, which gives a prompt; this
            // pending coin add is never confirmed.
            assertTrue(server.type("alice /coins add bob 2147483648").contains("即将给予"));
            server.type("alice /point add bob 1");
            // The repeat that would confirm is refused, since 2147483647 + 1 passes the point
            // limit.
            assertEquals("[alice] " + FORBID + "\n", server.type("alice /point add bob 1"));
            server.type("alice /coins take bob 1");
            // Bob has 0 coins, so taking 1 would make the balance negative and is refused on
            // confirmation.
            assertEquals("[alice] " + FORBID + "\n", server.type("alice /coins take bob 1"));
            // All refused and unconfirmed operations left both balances as they were.
            assertEquals(money("bob", 0, Integer.MAX_VALUE), server.type("bob /money"));
        }
    }

    @Test
    void payMovesAmountLessRoundedDownTax() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            give(server, "point", "bob", 100);
            // At the default 10% point rate, 25 gives a tax of 2.5 rounded down to 2, so alice
            // gets 23 and bob keeps 100 - 25 = 75; both players' messages come from the one
            // command.
            assertEquals("[bob] §a你向 alice 转账 25 点券，税费 2，对方到账 23，你的余额 75\n"
                    + "[alice] §abob 向你转账 25 点券，税费 2，你到账 23，你的余额 23\n",
                    server.type("bob /pay point alice 25"));
            assertEquals(money("bob", 0, 75) + money("alice", 0, 23), server.type("bob /money", "alice /money"));
        }
    }

    @Test
    void failedPaymentsChangeNothing() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            give(server, "point", "alice", Integer.MAX_VALUE);
            give(server, "point", "bob", 100);
            // Bob was given only points, so he has no coins to pay with.
            assertEquals("[bob] §c余额不足\n", server.type("bob /pay coins alice 5"));
            // 20 less a tax of 2 would pass alice's limit.
            assertEquals("[bob] " + NUMBER_ERROR + "\n", server.type("bob /pay point alice 20"));
            // A zero amount is rejected like an invalid one.
            assertEquals("[bob] " + NUMBER_ERROR + "\n", server.type("bob /pay point alice 0"));
            assertEquals("[bob] " + OFFLINE + "\n", server.type("bob /pay point carol 5"));
            // Paying oneself, an unknown currency and a missing amount print nothing.
            assertEquals("", server.type("bob /pay point bob 5", "bob /pay gold alice 5", "bob /pay point alice"));
            // No failed payment moved anything on either side.
            assertEquals(money("bob", 0, 100) + money("alice", 0, Integer.MAX_VALUE),
                    server.type("bob /money", "alice /money"));
        }
    }

    @Test
    void tabCompletionOffersOperationsCurrenciesAndNames() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.type("op alice", "alice /money", "bob /money");
            // Only an operator is offered the operations, and alice is one here.
            assertEquals("[alice] tab: add, take\n", server.type("tab alice /coins "));
            // Names come from the online players in the order they joined.
            assertEquals("[alice] tab: alice, bob\n", server.type("tab alice /point take "));
            // A non-operator gets an empty list for the operator command.
            assertEquals("[bob] tab: \n", server.type("tab bob /coins "));
            assertEquals("[bob] tab: coins, point\n", server.type("tab bob /pay "));
            // The payer is left out of the names offered.
            assertEquals("[bob] tab: alice\n", server.type("tab bob /pay coins "));
        }
    }

    @Test
    void consoleCommandsDoNothing() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.type("bob /money");
            assertEquals("", server.type("/money", "/coins", "/coins add bob 5", "/coins add bob 5", "/pay coins bob 5"));
            assertEquals(money("bob", 0, 0), server.type("bob /money"));
        }
    }

    @Test
    void autosaveWritesChangesWhileRunning() throws Exception {
        // Lowers the autosave interval so a save happens within the polling window below.
        writeConfig("auto-save-tick: 30000", "auto-save-tick: 1000");
        try (TestServer server = new TestServer(folder)) {
            give(server, "coins", "bob", 42);
            long deadline = System.currentTimeMillis() + 5000;
            // Polled while the server still runs, so only an autosave can pass; the save on stop
            // would come too late.
            while (!(Files.exists(pluginFile("economy-data.yml"))
                    && Files.readString(pluginFile("economy-data.yml")).contains("coins: 42"))) {
                assertTrue(System.currentTimeMillis() < deadline, "no autosave within 5 s");
                Thread.sleep(100);
            }
        }
    }

    @Test
    void balancesSurviveRestartAndBadKeysAreSkipped() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // Closing the first server saves bob's 42 coins.
            give(server, "coins", "bob", 42);
        }
        // Appended after bob's entry as a top-level key that is not a UUID.
        Files.writeString(pluginFile("economy-data.yml"), "not-a-uuid:\n  coins: 9\n", StandardOpenOption.APPEND);
        try (TestServer server = new TestServer(folder)) {
            assertTrue(server.output().contains("[WARNING] [CoinsAndPoint] 已跳过无效的经济数据 UUID: not-a-uuid"));
            // The bad key is skipped without losing the valid entries around it.
            assertEquals(money("bob", 42, 0), server.type("bob /money"));
        }
    }

    @Test
    void stopSavesAndDropsPendingConfirmations() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            give(server, "coins", "bob", 1);
            // Left pending: only the first typing, so nothing is added.
            server.type("alice /coins add bob 5");
            // Closed here to read the output afterwards; the try's own close then does nothing,
            // since TestServer stops only once.
            server.close();
            assertTrue(server.output().endsWith("[INFO] [CoinsAndPoint] 全部货币数据已保存\n"));
        }
        // The saved balance is 1, not 6, so the pending add was never carried out.
        assertTrue(Files.readString(pluginFile("economy-data.yml")).contains("coins: 1"));
        try (TestServer server = new TestServer(folder)) {
            server.type("op alice", "bob /money");
            // After a restart the same command prompts again, so pending confirmations did not
            // survive the stop.
            assertTrue(server.type("alice /coins add bob 5").contains("即将给予"));
        }
    }

    @Test
    void otherPluginsReadBalancesAndSettings() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.type("bob /money");
            // Bob is the only player online, so he is the first one returned.
            Player bob = Bukkit.getOnlinePlayers().iterator().next();
            assertTrue(CoinsAndPointMain.getInstance() != null);
            EcoManager.getInstance().getByUuid(bob.getUniqueId()).addCoins(5);
            // Lookup by UUID and by player reach the same data, so both additions show in the
            // placeholders.
            EcoManager.getInstance().getPlayerData(bob).addPoint(2);
            assertEquals("5/2", EcoManager.getInstance().replacePlaceholder(bob, "%PlayerCoins%/%PlayerPoint%"));
            assertEquals(NO_PERM, ConfigManager.getMsg("no-perm"));
            // compareTo ignores scale, so a rate of 10 passes whatever scale it is read with.
            assertEquals(0, BigDecimal.TEN.compareTo(ConfigManager.getTransferTaxRate("point")));
            assertEquals(100, ConfigManager.getRefreshTick());
            server.close();
            // Disabling the plug-in clears the shared instance.
            assertNull(CoinsAndPointMain.getInstance());
        }
    }
}
