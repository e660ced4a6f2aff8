/*
 * Handles a canteen user's payment actions from JSF pages: topping up credit through the ComGate
 * gateway, drawing a SPAYD QR code for a bank transfer, moving credit into the Sodexo cafeteria,
 * returning or pulling money through IpsService, showing the account state and saving inkaso
 * settings. Each action reads the current user from UserController and the amount from the shared
 * PaymentModel, runs its checks in order and reports the outcome as a global FacesMessage instead
 * of returning it. The cafeteria figures chain together: getCafeteriaLimitBeginningDate picks the
 * start date, getUsedBalance and getCafeterieBlockingFromBegining use it, and
 * getCafeteriaActualBalance subtracts one from the other.
 */
package cz.tortalin.zw.icant.db;

import cz.geek.spayd.BankAccount;
import cz.geek.spayd.CzechBankAccount;
import cz.geek.spayd.CzechSpaydPayment;
import cz.geek.spayd.SpaydQRFactory;
import cz.tortalin.zw.comgate.ComGateService;
import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.functions.AccountState;
import cz.tortalin.zw.icant.functions.IpsService;
import cz.tortalin.zw.icant.util.ScopeUtils;
import cz.tortalin.zw.sodexo.SodexoService;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import universalrouter.user.User;

/**
 * Keeps no per-request state of its own; limits, paths and flags come from Spring properties, and
 * the injected services do the actual money movement.
 */
public class SimpleIpsController implements IpsController {
    /**
     * Instance logger used by the ComGate, QR and cafeteria paths; the static LOGGER below serves
     * the account-info and inkaso actions.
     */
    private final Log logger = LogFactory.getLog(getClass());

    @Autowired
    private SodexoService sodexoService;

    @Autowired
    private ComGateService comgateService;

    @Autowired
    private IpsService ipsService;

    @Autowired
    private PaymentModel paymentModel;

    @Autowired
    private UserController userController;

    @Autowired
    private CanteenService canteenService;

    @Autowired
    private PaymentDao paymentDao;

    @Autowired
    private GlobalCanteenService globalCanteenService;

    /**
     * Read only through isComgateTest; the payment flow in this class does not branch on it.
     */
    @Value("${api.comgate.test}")
    private boolean comgateTest;

    /**
     * Upper bound checked last in payWithComgate; its decimal length is also exposed through
     * getPaymentLimitDigits.
     */
    @Value("${api.comgate.paymentLimit}")
    private Integer comgatePaymentLimit;

    /**
     * Global floor, which getComgateMinimalLimit combines with the user's category minimum by
     * taking the larger one.
     */
    @Value("${api.comgate.minimalLimit}")
    private Integer comgateMinimalLimit;

    /**
     * Passed as the limit argument to paymentDao.getCafeteriaBlockingBalance.
     */
    @Value("${cafeteria.limit.minimalMonthBalace}")
    private Integer cafeteriaPaymentLimit;

    @Value("${qr.enabled}")
    private boolean qrEnabled;

    /**
     * Amount written into every generated QR payment, independent of what the user typed into
     * PaymentModel.
     */
    @Value("${qr.defaultPayment}")
    private Integer qrDefaultPayment;

    /**
     * Folder that QR images are written to; generateQRCode returns only the bare file name, so
     * callers resolve it against this folder.
     */
    @Value("${photosDirectory}")
    private String photosDirectory;

    /**
     * SpEL runs LocalDate.parse on the property text at injection time, so the value must be an
     * ISO local date, and a malformed one fails bean creation.
     */
    @SuppressWarnings("SpringJavaAutowiredMembersInspection")
    @Value("#{T(java.time.LocalDate).parse('${cafeteria.limit.beginningDate}')}")
    private LocalDate cafeteriaLimitBeginningDate;

    private static final Log LOGGER = LogFactory.getLog(SimpleIpsController.class);

    @Override
    public void payWithComgate(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        CanteenUser user = userController.getUser();
        // A negative category minimum marks the user as not allowed to use ComGate; this case is
        // only logged and the page shows nothing.
        if (user.getCategoryComgateMinimalLimit() < 0) {
            logger.error("ComGate - uživatel se pokusil zaplatit i když to nemá povoleno.");
        } else if (paymentModel.getAmount() <= 0.0D) {
            FacesMessage facesMessage = new FacesMessage("Částka pro převod nesmí být nulová či záporná.");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else if (!user.isValidEmail()) {
            FacesMessage facesMessage = new FacesMessage("V systému nemáte zadaný platný e-mail.");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else if ((user.getFirstName() + " " + user.getLastName()).length() <= 5) {
            FacesMessage facesMessage = new FacesMessage("V systému nemáte vyplěno jméno a příjmení.");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else if (getComgateMinimalLimit() > paymentModel.getAmount()) {
            FacesMessage facesMessage = new FacesMessage("Minimální částka pro převod je " + getComgateMinimalLimit() + "Kč.");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else if (getComgatePaymentLimit() < paymentModel.getAmount()) {
            FacesMessage facesMessage = new FacesMessage("Maximální částka pro převod je " + getComgatePaymentLimit() + "Kč.");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else {
            String paymentUrl = "";
            try {
                paymentUrl = comgateService.payWithComgate(user, BigDecimal.valueOf(paymentModel.getAmount()));
            } catch (Exception ex) {
                logger.error("ComGate - Nepodařilo se zpracovat požadavek na platbu.", ex);
                // Folding an exception into null lets the single isEmpty check below cover both a
                // thrown error and an empty answer from the service.
                paymentUrl = null;
            }
            if (StringUtils.isEmpty(paymentUrl)) {
                logger.error("ComGate - Nepodařilo se zjistit adresu pro platbu.");
                FacesMessage facesMessage = new FacesMessage("Nepodařilo se provést žádost o platbu.");
                facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
                facesContext.addMessage(null, facesMessage);
            } else {
                try {
                    // An IOException here is only logged; no FacesMessage reaches the user.
                    FacesContext.getCurrentInstance().getExternalContext().redirect(paymentUrl);
                } catch (IOException e) {
                    logger.error("Nepodařilo se přesměrovat na platební bránu.", e);
                }
            }
        }
    }

    @Override
    public String generateQRCode() {
        CanteenUser user = userController.getUser();
        Jidelna jidelna = globalCanteenService.getInfoOnJidelna();
        // All four values are needed to form the account and the variable symbol; any null one
        // falls back to the placeholder image.
        if (jidelna == null || user.getVariableSymbol() == null || jidelna.getCisloUctu() == null || jidelna.getKodBanky() == null) {
            logger.warn("Není možné vytvořit QR kód - vs: " + user.getVariableSymbol() + " cu: "
                    + (jidelna != null ? jidelna.getCisloUctu() + "/" + jidelna.getKodBanky() : null));
            return "unable_generate_qr.gif";
        }

        try {
            // CzechBankAccount gets the account in "number/bankcode" form built from the canteen
            // record.
            BankAccount account = new CzechBankAccount(jidelna.getCisloUctu() + "/" + jidelna.getKodBanky());

            CzechSpaydPayment payment = new CzechSpaydPayment(account);
            payment.setAmount(getQrDefaultPayment());
            payment.setDate(new Date());
            payment.setVs(user.getVariableSymbol());
            payment.setRecipientName(jidelna.getNazev());
            payment.setMessage("IC - " + user.getFirstName() + " " + user.getLastName() + " " + StringUtils.defaultString(user.getPersonalNumber()) +
                    " " + StringUtils.defaultString(user.getEvidenceNumber()));
            // The name depends only on the account number and variable symbol, so each call for
            // the same user overwrites the same file.
            String filename = "qr_" + jidelna.getCisloUctu() + "-" + user.getVariableSymbol() + ".png";
            SpaydQRFactory factory = new SpaydQRFactory();
            factory.saveQRCode(payment, "png", new File(photosDirectory, filename));
            return filename;
        } catch (Exception ex) {
            logger.error("Chyba při generování QR kódu", ex);
            return null;
        }

    }

    @Override
    public void putCreditToSodexo(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        CanteenUser user = userController.getUser();
        // Refreshes the stored credit first so the checks below compare against the current value
        // rather than a stale one.
        userController.actualizeZustatekKreditu(user);
        if (paymentModel.getAmount() <= 0.0D) {
            FacesMessage facesMessage = new FacesMessage("Částka pro převod nesmí být nulová či záporná.");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else if (user.getZustatekKreditu() < paymentModel.getAmount()) {
            FacesMessage facesMessage = new FacesMessage("Nemáte dostatečný kredit. Zadejte nižší částku.");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else if (paymentModel.getAmount() > user.getZustatekKreditu() + getCafeteriaActualBalance()) {
            FacesMessage facesMessage = new FacesMessage("Překročena maximální částka, kterou je možné převést.");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else if (!sodexoService.putMoneyToSodexo(user, BigDecimal.valueOf(paymentModel.getAmount()))) {
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se převést peníze do Cafeterie");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else {
            FacesMessage facesMessage = new FacesMessage("Bylo převedeno " + paymentModel.getAmount() + "Kč do Cafeterie");
            facesMessage.setSeverity(FacesMessage.SEVERITY_INFO);
            facesContext.addMessage(null, facesMessage);
            // Refreshes again so the page shows the credit after the transfer.
            userController.actualizeZustatekKreditu(user);
        }
    }

    @Override
    public void clearAccountAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        // The refreshed credit is the amount handed back, so the whole current credit is returned;
        // the user comes from ScopeUtils here, not from userController.getUser().
        BigDecimal kredit = BigDecimal.valueOf(getUserController().actualizeZustatekKreditu(ScopeUtils.getUser()));
        if (!ipsService.clearAccount(kredit)) {
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se vrátit peníze do platebního systému");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else {
            FacesMessage facesMessage = new FacesMessage("Bylo vráceno " + kredit + "Kč do platebního systému. ");
            facesMessage.setSeverity(FacesMessage.SEVERITY_INFO);
            facesContext.addMessage(null, facesMessage);
            userController.actualizeZustatekKreditu(ScopeUtils.getUser());
        }
    }

    @Override
    public void transferMoneyAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        // No local checks on the amount; IpsService alone decides, and only its boolean result
        // shapes the message.
        if (!ipsService.transferMoney(paymentModel.getAmount())) {
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se převést peníze z platebního systému");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else {
            FacesMessage facesMessage = new FacesMessage("Bylo převedeno " + paymentModel.getAmount() + "Kč z platebního systému. ");
            facesMessage.setSeverity(FacesMessage.SEVERITY_INFO);
            facesContext.addMessage(null, facesMessage);
            userController.actualizeZustatekKreditu(ScopeUtils.getUser());
        }
    }

    @Override
    public void getAccountInfoAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        try {
            // Any exception from the service, including a null state when its getters are called,
            // ends in the error message below.
            AccountState accountState = ipsService.getAccountState();
            FacesMessage facesMessage = new FacesMessage("Stav účtu - aktuální zůstatek: " + accountState.getZustatekAktualni() + "Kč, disponibilní zůstatek: " +
                    accountState.getZustatekDisponibilni() + "Kč");
            facesMessage.setSeverity(FacesMessage.SEVERITY_INFO);
            facesContext.addMessage(null, facesMessage);
        } catch (Exception e) {
            LOGGER.error("Nepodařilo se zíslat informaci o stavu účtu z platebního systému", e);
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se zíslat informaci o stavu účtu z platebního systému");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        }
    }

    @Override
    public void saveInkasoAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        try {
            User user = userController.getUser();
            if (user.isInkaso()) {
                // A null minimum or maximum throws here and is reported through the catch block as
                // a failed save.
                if (user.getInkasoMax().doubleValue() < user.getInkasoMin().doubleValue()) {
                    FacesMessage facesMessage = new FacesMessage("Maximální částka nesmí být menší, než minimální.");
                    facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
                    facesContext.addMessage(null, facesMessage);
                }
                if (user.getInkasoMin().doubleValue() < 0.0) {
                    FacesMessage facesMessage = new FacesMessage("Minimální částka musí být větší než 0Kč.");
                    facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
                    facesContext.addMessage(null, facesMessage);
                }
                if (user.getInkasoMax().doubleValue() < 0.0) {
                    FacesMessage facesMessage = new FacesMessage("Maximální částka musí být větší než 0Kč.");
                    facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
                    facesContext.addMessage(null, facesMessage);
                }
            }
            // A null maximum severity means no message at all was queued in this request, so any
            // earlier message, not only the checks above, prevents saving.
            if (facesContext.getMaximumSeverity() == null) {
                ipsService.saveInkaso();
                // Constructed without a severity, so JSF treats it as informational.
                facesContext.addMessage(null, new FacesMessage("Nastavení inkasa bylo uloženo."));
            }
        } catch (Exception e) {
            LOGGER.error("Nepodařilo se uložit nastavení inkasa", e);
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se uložit nastavení inkasa");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        }
    }

    @Override
    public Double getCafeteriaActualBalance() {
        return getUsedBalance().intValue() - getCafeteriaMinimalBalance();
    }

    @NotNull
    private Integer getNumberOfMonthsFromCafeteriaLimitBeginning() {
        return Period.between(getCafeteriaLimitBeginningDate().withDayOfMonth(1), LocalDate.now().withDayOfMonth(1)).getMonths() + 1;
    }


    /**
     * Blocking amount accumulated since the start date, reduced by the user's overdraft balance.
     */
    public Double getCafeteriaMinimalBalance() {
        return getCafeterieBlockingFromBegining() - getCafeterieOverdraft();
    }

    /**
     * Sums spending from the effective start date up to the last order date, or up to now when the
     * user has no order.
     */
    public Double getUsedBalance() {
        CanteenUser user = userController.getUser();
        // Start of that day in the JVM's default zone, converted to java.util.Date for the canteen
        // service.
        Date beginning = Date.from(getCafeteriaLimitBeginningDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date end = userController.getLastOrderDate();
        if (end == null) {
            end = Calendar.getInstance().getTime();
        }
        return canteenService.getMonthBalance(user , beginning ,end);
    }

    public Double getCafeterieOverdraft() {
        return paymentDao.getCafeteriaOverdraftBalance(userController.getUser());
    }


    public Double getCafeterieBlockingFromBegining() {
        return  paymentDao.getCafeteriaBlockingBalance(userController.getUser(), getCafeteriaPaymentLimit(), getCafeteriaLimitBeginningDate());
    }

    @Override
    public IpsService getIpsService() {
        return ipsService;
    }

    @Override
    public void setIpsService(IpsService ipsService) {
        this.ipsService = ipsService;
    }

    @Override
    public PaymentModel getPaymentModel() {
        return paymentModel;
    }

    @Override
    public void setPaymentModel(PaymentModel paymentModel) {
        this.paymentModel = paymentModel;
    }

    @Override
    public UserController getUserController() {
        return userController;
    }

    @Override
    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    public boolean isComgateTest() {
        return comgateTest;
    }

    /**
     * Number of decimal digits in the maximum, e.g. 10000 gives 5.
     */
    public Integer getPaymentLimitDigits() {
        return getComgatePaymentLimit().toString().length();
    }

    public Integer getComgatePaymentLimit() {
        return comgatePaymentLimit;
    }

    public void setComgatePaymentLimit(Integer comgatePaymentLimit) {
        this.comgatePaymentLimit = comgatePaymentLimit;
    }

    @Override
    public Integer getComgateMinimalLimit() {
        // A negative category value, which also disables ComGate, leaves the global minimum in
        // force, e.g. max(50, -1) = 50.
        return Math.max(comgateMinimalLimit, userController.getUser().getCategoryComgateMinimalLimit());
    }

    public void setComgateMinimalLimit(Integer comgateMinimalLimit) {
        this.comgateMinimalLimit = comgateMinimalLimit;
    }

    public Integer getCafeteriaPaymentLimit() {
        return cafeteriaPaymentLimit;
    }

    public void setCafeteriaPaymentLimit(Integer cafeteriaPaymentLimit) {
        this.cafeteriaPaymentLimit = cafeteriaPaymentLimit;
    }

    /**
     * Takes the later of the user's validFrom and the configured date, so a user who joined
     * afterwards is measured only from joining.
     */
    public LocalDate getCafeteriaLimitBeginningDate() {
        CanteenUser user = userController.getUser();
        return user.getValidFrom().isAfter(cafeteriaLimitBeginningDate) ? user.getValidFrom() : cafeteriaLimitBeginningDate;
    }

    public void setCafeteriaLimitBeginningDate(LocalDate cafeteriaLimitBeginningDate) {
        this.cafeteriaLimitBeginningDate = cafeteriaLimitBeginningDate;
    }

    public Integer getQrDefaultPayment() {
        return qrDefaultPayment;
    }

    public void setQrDefaultPayment(Integer qrDefaultPayment) {
        this.qrDefaultPayment = qrDefaultPayment;
    }

    public String getPhotosDirectory() {
        return photosDirectory;
    }

    public void setPhotosDirectory(String photosDirectory) {
        this.photosDirectory = photosDirectory;
    }

    public boolean isQrEnabled() {
        return qrEnabled;
    }

    public void setQrEnabled(boolean qrEnabled) {
        this.qrEnabled = qrEnabled;
    }
}
