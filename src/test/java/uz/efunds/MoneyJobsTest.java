/*
 * Exercises the money screens end to end for a fresh verified user per test: dashboard totals,
 * quick add, notebook search and editing, income sources, plans, contributions and debts with
 * repayments. Data is usually seeded through the ApiClient a. The app is then driven by translated
 * labels, key events and tooltips, and the result is checked against the server's records. The
 * short helpers wrap UiTest: nav switches pages on the FX thread, amount types into the field
 * found by the text 0, and delete taps both the delete and the confirm button.
 */
package uz.efunds;

import static org.junit.jupiter.api.Assertions.*;
import static uz.efunds.api.ApiClient.body;

import java.time.LocalDate;
import java.util.List;

import javafx.event.Event;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.scene.input.*;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uz.efunds.api.ApiClient;
import uz.efunds.model.*;
import uz.efunds.ui.Money;
import uz.efunds.ui.Shell.Page;

/** Jobs 9–20: dashboard, entries, notebook, income sources, plans and debts. */
class MoneyJobsTest extends UiTest {
    String e;
    ApiClient a;

    /**
     * Runs before every test, so e and a always refer to a new user and a client signed in as that
     * user.
     */
    @BeforeEach void user() throws Exception { e = newUser(true); a = api(e); }
    void tx(Object... kv) throws Exception { get(a.createTransaction(body(kv))); }
    Debt lent(String who, int v) throws Exception { return get(a.createDebt(body("direction", "lent", "counterparty", who, "amount", v))); }
    Debt debt() throws Exception { return get(a.debts("all")).get(0); }
    /**
     * plan() and debt() read the first record, as each test creates only one.
     */
    Plan plan() throws Exception { return get(a.plans()).get(0); }

    /** UiTest.click, then CSS is applied so a sheet it opened is reachable at once. */
    static void click(String text) { UiTest.click(text); css(); }
    static void css() { fx(() -> { root().applyCss(); return null; }); }
    static Parent root() { return App.stage().getScene().getRoot(); }
    static void nav(Page p) { fx(() -> { App.get().shell().navigate(p); return null; }); }
    static void amount(String v) { fill("0", v); }
    static String fmt(double v) { return fx(() -> Money.fmt(v, "UZS")); }
    static void delete() { tap("common.delete"); tap("common.confirmDelete"); }
    static void tap(String key) { click(t(key)); }
    static void see(String key, Object... args) { waitText(t(key, args)); }
    static void edit() { clickTip(t("common.edit")); }
    void start(Page p) { startSignedIn(e); nav(p); }
    /**
     * Reads at most five entries with neither a kind nor a search filter.
     */
    List<Transaction> txs() throws Exception { return get(a.transactions(null, null, 5)); }

    /**
     * The shortcut flag is sent as Control held down; Shift, Alt and Meta stay up.
     */
    static void key(KeyCode k, boolean shortcut) {
        fx(() -> { Event.fireEvent(App.stage().getScene(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", k, false, shortcut, false, false)); return null; });
        css();
    }

    static void sheetClosed() {
        // The scene root's second child holds open sheets; the sheet counts as closed once that
        // child has no children.
        waitUntil("the sheet to close", () -> ((Parent) root().getChildrenUnmodifiable().get(1)).getChildrenUnmodifiable().isEmpty());
    }

    /** Fires the last (topmost) enabled icon button with this tooltip. */
    static void clickTip(String tip) {
        waitUntil("button '" + tip + "'", () -> tipped(tip) != null);
        fx(() -> { tipped(tip).fire(); return null; });
        css();
    }

    static ButtonBase tipped(String tip) {
        ButtonBase hit = null;
        for (Node n : root().lookupAll(".button"))
            if (n instanceof ButtonBase b && !b.isDisabled() && b.getTooltip() != null && tip.equals(b.getTooltip().getText())) hit = b;
        return hit;
    }

    @Test void dashboardShowsBalanceMonthCategoriesAndDebts() throws Exception {
        tx("kind", "income", "amount", 250000, "note", "June pay");
        tx("kind", "expense", "amount", 40000, "note", "taxi", "category", "Transport");
        get(a.createDebt(body("direction", "lent", "counterparty", "Aziz", "amount", 70000, "affects_wallet", false)));
        startSignedIn(e);
        // 1,210,000 is the starting balance plus 250,000 in and minus 40,000 out. The 70,000 loan,
        // flagged not to touch the wallet, is left out.
        waitText(fmt(1_210_000));
        assertShows(fmt(250_000)); assertShows(I18n.cat("Transport")); assertShows(fmt(70_000));
        // lets the converter's call land (late, it would hit the next test's App)
        waitUntil("a converter quote", () -> !"—".equals(((Labeled) root().lookup(".convert-result")).getText()));
    }

    @Test void quickAddExpenseByShortcutWithHintThenIncome() throws Exception {
        tx("kind", "expense", "amount", 9000, "note", "taxi home", "category", "Transport");
        start(Page.NOTEBOOK);
        // Control+N on the page opens the quick-add sheet.
        key(KeyCode.N, true);
        fill(t("qa.notePrompt"), "taxi to work");
        // The earlier taxi expense makes the note suggest Transport at 100%.
        see("qa.autoHint", I18n.cat("Transport"), "100%");
        // The space in 45 000 is accepted, and the amount is stored as 45000.
        amount("45 000"); fill(t("payee.prompt"), "Yandex");
        tap("qa.add"); see("qa.expenseAdded");
        Transaction x = get(a.transactions(null, "work", 5)).get(0);
        assertEquals(List.of("expense", 45000.0, "Transport", "Yandex"), List.of(x.kind, x.amount, x.category, x.payee));
        sheetClosed();
        // newEntry opens the sheet again, and the income switch changes the kind qa.add records.
        tap("action.newEntry"); tap("kind.income"); amount("300000");
        tap("qa.add"); see("qa.incomeAdded");
        // The income lands with its full amount under the income kind.
        assertEquals(300000.0, get(a.transactions("income", null, 5)).get(0).amount);
    }

    @Test void editAndDeleteEntryFromNotebook() throws Exception {
        tx("kind", "expense", "amount", 12000, "note", "Bread");
        start(Page.NOTEBOOK);
        // Clicking the entry's note opens the entry for editing.
        click("Bread"); amount("15500"); fill(t("qa.notePrompt"), "Bread and milk");
        tap("qa.saveChanges"); see("qa.saved");
        Transaction x = txs().get(0);
        assertEquals(List.of(15500.0, "Bread and milk"), List.of(x.amount, x.note));
        sheetClosed();
        click("Bread and milk"); delete(); see("qa.deleted");
        assertTrue(txs().isEmpty());
    }

    @Test void payeeFieldSuggestsKnownPayees() throws Exception {
        tx("kind", "expense", "amount", 30000, "payee", "Korzinka");
        tx("kind", "expense", "amount", 20000, "payee", "Korzinka");
        start(Page.NOTEBOOK); tap("action.newEntry");
        fill(t("payee.prompt"), "korz");
        // The lower-case fragment matches both earlier payee entries; the hint shows their count
        // and their combined 50,000.
        waitText(t("payee.countTotal", 2, fx(() -> Money.short_(50000))));
        // The first suggestion is picked from whichever context menu window is open.
        fx(() -> { for (Window w : List.copyOf(Window.getWindows())) if (w instanceof ContextMenu m) m.getItems().get(0).fire(); return null; });
        assertEquals("Korzinka", fx(() -> field(t("payee.prompt")).getText()));
        amount("18000"); tap("qa.add"); see("qa.expenseAdded");
        // The accepted suggestion is saved as the new entry's payee.
        assertEquals("Korzinka", get(a.transactions(null, null, 1)).get(0).payee);
    }

    @Test void notebookSearchesFiltersAndGroupsByDay() throws Exception {
        tx("kind", "income", "amount", 500000, "note", "Salary June");
        tx("kind", "expense", "amount", 30000, "note", "Coffee beans");
        tx("kind", "expense", "amount", 20000, "note", "Cinema");
        start(Page.NOTEBOOK);
        waitText("Cinema");
        assertShows(fx(() -> Money.dayHeader(LocalDate.now().toString())));
        fill(t("nb.search"), "coffee");
        // Search ignores case: coffee finds only Coffee beans.
        waitUntil("search results", () -> !texts().contains("Cinema") && !texts().contains("Salary June"));
        assertShows("Coffee beans");
        fill(t("nb.search"), ""); waitText("Cinema");
        tap("kind.income");
        // The income filter's summary shows one entry and its signed total.
        waitText(fx(() -> Money.plural("nb.entries", 1) + " · " + Money.signed(500000)));
        assertShows("Salary June");
        assertFalse(fx(UiTest::texts).contains("Coffee beans"));
    }

    @Test void incomeSourceAddAndEdit() throws Exception {
        start(Page.INCOME);
        // The first inc.add tap opens the sheet and the same label then submits it; 7 picks the
        // pay day.
        tap("inc.add"); fill(t("src.namePrompt"), "Acme salary"); click("7"); amount("4500000");
        tap("inc.add"); see("inc.added");
        Source s = get(a.sources()).get(0);
        assertEquals(List.of("Acme salary", 4500000.0, List.of(7)), List.of(s.name, s.expectedAmount, s.payDays));
        see("inc.perMonth", fmt(4500000));
        sheetClosed();
        edit(); amount("5200000"); tap("common.save"); see("qa.saved");
        assertEquals(5200000.0, get(a.sources()).get(0).expectedAmount);
    }

    @Test void planCreateEditDelete() throws Exception {
        start(Page.PLANS);
        tap("plans.new"); fill(t("plans.titlePrompt"), "New laptop"); amount("12000000");
        tap("plans.create"); see("plans.created");
        assertEquals(12000000.0, plan().targetAmount);
        sheetClosed();
        edit(); fill(t("plans.titlePrompt"), "Gaming laptop");
        tap("common.save"); see("plans.saved");
        assertEquals("Gaming laptop", plan().title);
        sheetClosed();
        edit(); delete(); see("plans.deleted");
        assertTrue(get(a.plans()).isEmpty());
    }

    @Test void addToAndWithdrawFromPlan() throws Exception {
        get(a.createPlan(body("title", "Trip", "target_amount", 5000000)));
        start(Page.PLANS);
        tap("plans.addMoney"); amount("800000"); tap("plans.addToPlan");
        see("plans.added", "Trip");
        assertEquals(800000.0, plan().savedAmount);
        sheetClosed();
        // plans.withdraw labels both the page button and the sheet's confirm button.
        tap("plans.withdraw"); amount("300000"); tap("plans.withdraw");
        see("plans.withdrawn", "Trip");
        // Adding 800,000 and then withdrawing 300,000 leaves 500,000 saved.
        assertEquals(500000.0, plan().savedAmount);
    }

    @Test void debtsOverviewTabsAndHistory() throws Exception {
        lent("Aziz", 200000);
        get(a.createDebt(body("direction", "borrowed", "counterparty", "Bobur", "amount", 50000)));
        get(a.updateDebt(lent("Dilshod", 10000).id, body("status", "settled")));
        start(Page.DEBTS);
        waitText("Aziz");
        assertShows(fmt(200000)); assertShows(fmt(50000));
        // The borrowed debt and the settled one are both hidden on the default lent tab.
        assertFalse(fx(UiTest::texts).matches(".*(Bobur|Dilshod).*"));
        tap("debt.tabBorrowed");
        waitUntil("borrowed tab", () -> texts().contains("Bobur") && !texts().contains("Aziz"));
        tap("debt.tabLent"); tap("debt.history");
        waitUntil("history", () -> texts().contains("Dilshod") && !texts().contains("Aziz"));
    }

    @Test void newDebtFromDebtsPage() throws Exception {
        start(Page.DEBTS);
        tap("debt.new"); fill(t("debt.personPrompt"), "Kamola"); amount("150000"); fill(t("debt.notePrompt"), "Rent share");
        tap("debt.create"); see("debt.createdLent", "Kamola");
        Debt d = debt();
        // A new debt defaults to lent and open, due one month from today.
        assertEquals(List.of("lent", "Kamola", 150000.0, LocalDate.now().plusMonths(1).toString(), "Rent share", "open"),
                List.of(d.direction, d.counterparty, d.amount, d.dueDate, d.note, d.status));
    }

    @Test void editSettleReopenForgiveDeleteDebt() throws Exception {
        lent("Olim", 100000);
        start(Page.DEBTS);
        edit(); fill(t("debt.personPrompt"), "Olim aka");
        tap("common.save"); see("debt.saved");
        assertEquals("Olim aka", debt().counterparty);
        sheetClosed(); tap("debt.markSettled"); see("debt.settledToast", "Olim aka");
        assertEquals("settled", debt().status);
        // Settling moves the debt from the lent tab into history; reopening moves it back, and
        // forgiving moves it out again.
        see("debt.emptyLent"); tap("debt.history");
        edit(); tap("debt.reopen"); see("debt.reopenedToast", "Olim aka");
        assertEquals("open", debt().status);
        see("debt.emptyHistory"); tap("debt.open");
        edit(); tap("debt.forgive"); see("debt.forgivenToast", "Olim aka");
        assertEquals("forgiven", debt().status);
        see("debt.emptyLent"); tap("debt.history");
        edit(); delete(); see("debt.deleted");
        assertTrue(get(a.debts("all")).isEmpty());
    }

    @Test void debtRepaymentsAddSettleAndDelete() throws Exception {
        lent("Sardor", 300000);
        start(Page.DEBTS);
        tap("debt.addRepaymentLent"); amount("100000"); tap("debt.savePayment");
        see("debt.paymentSaved");
        assertEquals(List.of(100000.0, "open"), List.of(debt().paid, debt().status));
        // After one 100,000 payment on 300,000, the debt stays open.
        see("debt.repaidOf", fmt(100000), fmt(300000));
        tap("debt.addRepaymentLent"); amount("200000"); tap("debt.savePayment");
        // The second payment of 200,000 reaches the full 300,000 and settles the debt
        // automatically.
        see("debt.fullyRepaid", "Sardor");
        assertEquals("settled", debt().status);
        see("debt.emptyLent"); tap("debt.history");
        // The last delete button removes the 200,000 payment, which leaves one payment of 100,000
        // and the debt open again.
        edit(); clickTip(t("common.delete"));
        see("debt.paymentDeleted");
        Debt d = debt();
        assertEquals(List.of(1, 100000.0, "open"), List.of(d.payments.size(), d.paid, d.status));
    }

    @Test void formsRejectBadInputAndAmountFieldsRejectLetters() throws Exception {
        start(Page.NOTEBOOK);
        tap("action.newEntry");
        // Letters make the field refuse the whole text, leaving it empty.
        amount("12a"); assertEquals("", fx(() -> field("0").getText()));
        // Spaces, a comma and a minus sign are kept as typed, but the negative amount is refused
        // on submit.
        amount("-1 234,5"); assertEquals("-1 234,5", fx(() -> field("0").getText()));
        tap("qa.add"); see("common.errAmount");
        tap("common.cancel");
        // The first tap opens the sheet and the second submits it with no name.
        nav(Page.INCOME); tap("inc.add"); tap("inc.add"); see("src.errName");
        fill(t("src.namePrompt"), "Gig"); amount("-5"); tap("inc.add"); see("src.errAmount");
        tap("common.cancel");
        nav(Page.PLANS); tap("plans.new"); tap("plans.create"); see("plans.errTitle");
        // A zero target is refused just as a missing title is.
        fill(t("plans.titlePrompt"), "Car"); amount("0"); tap("plans.create"); see("plans.errTarget");
        tap("common.cancel");
        nav(Page.DEBTS); tap("debt.new"); tap("debt.create"); see("debt.errPerson");
        fill(t("debt.personPrompt"), "Zed"); amount("1000");
        // A due date two months ahead is refused.
        fx(() -> { ((DatePicker) root().lookup(".date-picker")).setValue(LocalDate.now().plusMonths(2)); return null; });
        tap("debt.create"); see("debt.errDue");
        // No refused form reached the server.
        assertTrue(txs().isEmpty() && get(a.sources()).isEmpty() && get(a.plans()).isEmpty() && get(a.debts("all")).isEmpty());
    }

    @Test void deleteButtonsAskTwice() throws Exception {
        get(a.createSource(body("name", "Side gig", "expected_amount", 100)));
        start(Page.INCOME);
        // The first tap only turns the button into a confirm prompt; the source still exists.
        edit(); tap("common.delete"); see("common.confirmDelete");
        assertEquals(1, get(a.sources()).size());
        // Only the confirm tap deletes the source.
        tap("common.confirmDelete"); see("inc.deleted");
        assertTrue(get(a.sources()).isEmpty());
    }

    @Test void contributeChecksAmountToastsServerErrorAndEscapeCloses() throws Exception {
        get(a.contribute(get(a.createPlan(body("title", "Trip", "target_amount", 1000000))).id, 200000));
        start(Page.PLANS);
        tap("plans.addMoney"); amount("0"); tap("plans.addToPlan");
        see("common.errAmount");
        // Escape closes the sheet without saving.
        key(KeyCode.ESCAPE, false); sheetClosed();
        // Withdrawing 250,000 with only 200,000 saved is refused by the server. Its message is
        // shown while the sheet stays open.
        tap("plans.withdraw"); amount("250000"); tap("plans.withdraw");
        waitText("You can't withdraw more than is saved");
        assertShows(t("plans.withdrawTitle", "Trip"));
        // The failed withdrawal leaves the saved amount untouched.
        assertEquals(200000.0, plan().savedAmount);
        key(KeyCode.ESCAPE, false); sheetClosed();
    }
}
