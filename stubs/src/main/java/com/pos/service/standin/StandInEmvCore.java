/* Stand-in for the smart terminal's system services (not the project's code); see the class comment. */
package com.pos.service.standin;

import com.gardazo.xpos.Util;
import android.os.Binder;
import android.os.Bundle;

import com.pos.sdk.emvcore.IPosEmvCore;
import com.pos.sdk.emvcore.IPosEmvCoreListener;
import com.pos.sdk.emvcore.PosEmvAid;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvExceptionFile;
import com.pos.sdk.emvcore.PosEmvRevocationIPK;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the terminal's EMV kernel service ("com.pos.service.emvcore"). It keeps the AIDs,
 * CAPKs, exception files, revoked issuer keys and terminal settings it is given, and
 * startTransaction runs an EMV transaction on its own thread over the card in the stand-in ICC
 * reader or, failing that, the card held in the contactless field (the same card steps for both),
 * calling the client's listener at each step: onEmvProcess(1 contact, 2 contactless) once a card
 * is there whose interface the transaction mode allows (bits 1 and 2; else result -2 at the
 * time-out). A swiped card (bit 4) gives onEmvProcess(4) with its tracks and goes online with
 * its encrypted tracks (DF30, DF31, DF36). For chip cards: application
 * selection by SELECT of each stored AID (none stored: result -9; none on the card: -7), with
 * onSelectApplication when more than one matches; GET PROCESSING OPTIONS and READ RECORD by the
 * AFL; expiry and exception-file checks into the TVR; the card's CVM list (online PIN asks
 * onRequestInputPin and waits for onSetPinResponse; offline plaintext PIN asks it with the card's
 * PIN try counter, again after a wrong PIN while tries are left; offline enciphered PIN the same,
 * with the card's PIN encipherment key and a challenge from GET CHALLENGE; other methods are
 * passed over);
 * GENERATE AC with CDOL1. An ARQC goes online: the track-2 data and the transaction data are
 * encrypted as the transaction's "encryptContact" (or "encryptContactless", "encryptMagstripe") settings ask (type 3: the DUKPT initial key of the
 * key index and its KSN, without per-transaction derivation; else the track key of the index;
 * mode 2 CBC, else ECB), onRequestOnlineProcess waits for onSetOnlineResponse, and the second
 * GENERATE AC asks for a TC when approved (0), else an AAC; the answer's issuer authentication
 * data (outAuthData) is kept as tag 91 and its issuer scripts (outIssuerScript) are run on the card,
 * their results given as "scriptResult". With no such key the result is -3
 * with encryptResult 65235. Results: 1 approved offline, 2 approved online, 3 declined, -1
 * cancelled (stopTransaction or PIN cancelled), -2 time-out. getKernel returns the current
 * transaction's tags. Offline data authentication is not performed (its TVR bit is set).
 */
public class StandInEmvCore implements InvocationHandler {
    private static final Object CANCEL = new Object();

    private final Binder binder = new Binder();
    private final IPosEmvCore service;
    private final StandInCardReaderService reader;
    private final StandInSecurityService security;
    private final SecureRandom random = new SecureRandom();

    private final List<PosEmvAid> aids = new ArrayList<>();
    private final List<PosEmvCapk> capks = new ArrayList<>();
    private final List<PosEmvExceptionFile> exceptionFiles = new ArrayList<>();
    private final List<PosEmvRevocationIPK> revocations = new ArrayList<>();
    private final Map<Integer, Bundle> terminal = new HashMap<>();
    private final Map<String, byte[]> kernel = new LinkedHashMap<>();

    private final BlockingQueue<Object> selectAnswers = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> pinAnswers = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> onlineAnswers = new LinkedBlockingQueue<>();
    private volatile boolean cancelled;

    public StandInEmvCore(StandInCardReaderService reader, StandInSecurityService security) {
        this.reader = reader;
        this.security = security;
        service = (IPosEmvCore) Proxy.newProxyInstance(IPosEmvCore.class.getClassLoader(),
                new Class<?>[]{IPosEmvCore.class}, this);
        binder.attachInterface(service, IPosEmvCore.DESCRIPTOR);
    }

    public IPosEmvCore asInterface() {
        return service;
    }

    public synchronized List<PosEmvAid> getAids() {
        return new ArrayList<>(aids);
    }

    public synchronized List<PosEmvCapk> getCapks() {
        return new ArrayList<>(capks);
    }

    public synchronized Bundle getTerminal(int type) {
        return terminal.get(type);
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
        switch (m.getName()) {
            case "asBinder":
                return binder;
            case "EmvSetAid":
                return setAid((PosEmvAid) a[0]);
            case "EmvDeleteAid":
                synchronized (this) {
                    aids.clear();
                }
                return 0;
            case "EmvGetAid":
                return getAids();
            case "EmvSetCapk":
                return setCapk((PosEmvCapk) a[0]);
            case "EmvDeleteCapk":
                synchronized (this) {
                    capks.clear();
                }
                return 0;
            case "EmvGetCapk":
                return getCapks();
            case "EmvSetExceptionFile":
                synchronized (this) {
                    exceptionFiles.add((PosEmvExceptionFile) a[0]);
                }
                return 0;
            case "EmvDeleteExceptionFile":
                synchronized (this) {
                    exceptionFiles.clear();
                }
                return 0;
            case "EmvGetExceptionFile":
                synchronized (this) {
                    return new ArrayList<>(exceptionFiles);
                }
            case "EmvSetRevocationIPK":
                synchronized (this) {
                    revocations.add((PosEmvRevocationIPK) a[0]);
                }
                return 0;
            case "EmvDeleteRevocationIPK":
                synchronized (this) {
                    revocations.clear();
                }
                return 0;
            case "EmvGetRevocationIPK":
                synchronized (this) {
                    return new ArrayList<>(revocations);
                }
            case "EmvSetTerminal":
                synchronized (this) {
                    terminal.put((Integer) a[0], new Bundle((Bundle) a[1]));
                }
                return 0;
            case "EmvGetTerminal":
                synchronized (this) {
                    Bundle b = terminal.get((Integer) a[0]);
                    if (b == null) {
                        return -1;
                    }
                    ((Bundle) a[1]).putAll(b);
                }
                return 0;
            case "startTransaction":
                return start((Bundle) a[0], (IPosEmvCoreListener) a[1]);
            case "stopTransaction":
                cancelled = true;
                selectAnswers.offer(CANCEL);
                pinAnswers.offer(CANCEL);
                onlineAnswers.offer(CANCEL);
                return 0;
            case "onSetSelectResponse":
                selectAnswers.offer(a[0]);
                return null;
            case "onSetCardInfoResponse":
                return null;
            case "onSetPinResponse":
                pinAnswers.offer(a[0]);
                return null;
            case "onSetOnlineResponse":
                onlineAnswers.offer(a[0]);
                return null;
            case "getKernel":
                return getKernel((String[]) a[0]);
            case "setKernel":
                synchronized (this) {
                    BerTlv.parseInto((byte[]) a[0], kernel);
                }
                return null;
            case "toString":
                return "StandInEmvCore";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == a[0];
            default:
                throw new UnsupportedOperationException(m.getName());
        }
    }

    private synchronized int setAid(PosEmvAid aid) {
        for (int i = 0; i < aids.size(); i++) {
            if (Arrays.equals(aids.get(i).AID, aid.AID)) {
                aids.set(i, aid);
                return 0;
            }
        }
        aids.add(aid);
        return 0;
    }

    private synchronized int setCapk(PosEmvCapk capk) {
        for (int i = 0; i < capks.size(); i++) {
            if (Arrays.equals(capks.get(i).RID, capk.RID) && capks.get(i).CapkIndex == capk.CapkIndex) {
                capks.set(i, capk);
                return 0;
            }
        }
        capks.add(capk);
        return 0;
    }

    private synchronized byte[] getKernel(String[] tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String tag : tags) {
            byte[] v = kernel.get(tag.toUpperCase());
            if (v != null) {
                byte[] tlv = BerTlv.encode(tag.toUpperCase(), v);
                out.write(tlv, 0, tlv.length);
            }
        }
        return out.toByteArray();
    }

    private int start(final Bundle params, final IPosEmvCoreListener listener) {
        cancelled = false;
        selectAnswers.clear();
        pinAnswers.clear();
        onlineAnswers.clear();
        new Thread(() -> {
            Bundle result = new Bundle();
            int status;
            try {
                status = run(params, listener, result);
            } catch (Exception e) {
                status = -3;
            }
            try {
                listener.onTransactionResult(status, result);
            } catch (Exception ignored) {
            }
        }, "StandInEmvCore").start();
        return 0;
    }

    private int run(Bundle params, IPosEmvCoreListener l, Bundle result) throws Exception {
        long timeoutMs = Math.max(1, params.getInt("transTimeout", 60)) * 1000L;
        long deadline = System.currentTimeMillis() + timeoutMs;
        int mode = params.getInt("transMode", 1);
        StandInCard card = null;
        int device = 0;
        while (card == null) {
            String[] tracks = (mode & 4) != 0 ? reader.takeSwipe() : null;
            if (tracks != null) {
                return swipe(tracks, params, l, result, timeoutMs);
            }
            if ((mode & 1) != 0 && (card = reader.getIcc().card()) != null) {
                device = 1;
            } else if ((mode & 2) != 0 && (card = reader.tappedCard()) != null) {
                device = 2;
            } else if (cancelled) {
                return -1;
            } else if (System.currentTimeMillis() > deadline) {
                return -2;
            } else {
                Thread.sleep(20);
            }
        }
        Map<String, byte[]> tags = new LinkedHashMap<>();
        synchronized (this) {
            kernel.clear();
        }
        l.onEmvProcess(device, new Bundle());

        // application selection over the stored AIDs
        List<PosEmvAid> terminalAids = getAids();
        if (terminalAids.isEmpty()) {
            return -9;
        }
        List<PosEmvAid> matches = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<Map<String, byte[]>> fcis = new ArrayList<>();
        for (PosEmvAid aid : terminalAids) {
            byte[] rsp = card.exchange(select(aid.AID));
            if (sw(rsp) == 0x9000) {
                Map<String, byte[]> fci = new HashMap<>();
                BerTlv.parseInto(data(rsp), fci);
                matches.add(aid);
                fcis.add(fci);
                labels.add(fci.containsKey("50") ? new String(fci.get("50")) : Util.byteArray2Hex(aid.AID));
            }
        }
        if (matches.isEmpty()) {
            return -7;
        }
        int chosen = 0;
        if (matches.size() > 1) {
            l.onSelectApplication(labels, true);
            Object answer = selectAnswers.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (answer == null) {
                return -2;
            }
            if (answer == CANCEL) {
                return -1;
            }
            chosen = (Integer) answer;
            if (chosen < 0 || chosen >= matches.size()) {
                return -1;
            }
        }
        PosEmvAid aid = matches.get(chosen);
        byte[] rsp = card.exchange(select(aid.AID));
        if (sw(rsp) != 0x9000) {
            return -7;
        }
        BerTlv.parseInto(data(rsp), tags);
        tags.put("4F", tags.containsKey("84") ? tags.get("84") : aid.AID);
        tags.put("9F06", aid.AID);
        if (aid.Version != null) {
            tags.put("9F09", aid.Version);
        }

        // terminal data
        terminalData(params, tags);
        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];

        // GET PROCESSING OPTIONS and READ RECORD
        byte[] pdol = BerTlv.dolData(tags.get("9F38"), tags);
        byte[] gpoData = BerTlv.encode("83", pdol);
        rsp = card.exchange(command(0x80, 0xA8, 0, 0, gpoData));
        if (sw(rsp) != 0x9000) {
            return -3;
        }
        byte[] gpo = data(rsp);
        byte[] afl;
        if ((gpo[0] & 0xFF) == 0x80) {
            byte[] v = Arrays.copyOfRange(gpo, 2, 2 + (gpo[1] & 0xFF));
            tags.put("82", Arrays.copyOf(v, 2));
            afl = Arrays.copyOfRange(v, 2, v.length);
        } else {
            BerTlv.parseInto(gpo, tags);
            afl = tags.containsKey("94") ? tags.get("94") : new byte[0];
        }
        for (int i = 0; i + 4 <= afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int rec = afl[i + 1] & 0xFF; rec <= (afl[i + 2] & 0xFF); rec++) {
                rsp = card.exchange(new byte[]{0x00, (byte) 0xB2, (byte) rec, (byte) ((sfi << 3) | 4), 0x00});
                if (sw(rsp) != 0x9000) {
                    return -3;
                }
                BerTlv.parseInto(data(rsp), tags);
            }
        }
        tsi[0] |= 0x08;
        tvr[0] |= (byte) 0x80; // offline data authentication not performed
        String pan = tags.containsKey("5A") ? Util.byteArray2Hex(tags.get("5A")).replace("F", "") : "";

        // processing restrictions
        if (tags.containsKey("5F24") && Util.byteArray2Hex(tags.get("5F24")).compareTo(Util.byteArray2Hex(tags.get("9A"))) < 0) {
            // Of the EMV processing restrictions, this stub checks only the expiry date. An EMV
            // kernel also checks the application version number, the application usage control and
            // the effective date, and sets their TVR bits. Here those bits stay clear.
            tvr[1] |= 0x40;
        }
        synchronized (this) {
            for (PosEmvExceptionFile f : exceptionFiles) {
                if (Util.byteArray2Hex(f.PAN).replace("F", "").equals(pan)) {
                    tvr[0] |= 0x10;
                }
            }
        }

        // cardholder verification
        byte[] cvmResult = new byte[]{0x3F, 0x00, 0x01};
        byte[] cvmList = tags.get("8E");
        // Each rule's condition code (its second byte) is not read in this stub. A rule is tried
        // whenever its method comes up. An EMV kernel applies a rule only when its condition
        // holds, such as an amount above X or Y, and otherwise passes on to the next rule.
        for (int i = 8; cvmList != null && i + 2 <= cvmList.length; i += 2) {
            int method = cvmList[i] & 0x3F;
            boolean next = (cvmList[i] & 0x40) != 0;
            if (method == 0x02) {
                Bundle pin = new Bundle();
                pin.putInt("pinType", 1);
                pin.putString("pinCard", pan);
                pin.putBoolean("pinBypass", next);
                pin.putBoolean("pinEncrypt", false);
                pin.putInt("pinCounter", 0);
                l.onRequestInputPin(pin);
                Object answer = pinAnswers.poll(timeoutMs, TimeUnit.MILLISECONDS);
                if (answer == null) {
                    return -2;
                }
                if (answer == CANCEL) {
                    return -1;
                }
                Bundle b = (Bundle) answer;
                int verify = b.getInt("outPinVerifyResult", 4);
                if (verify == 0 && b.getByteArray("outPinBlock") != null) {
                    tvr[2] |= 0x04; // online PIN entered
                    cvmResult = new byte[]{cvmList[i], cvmList[i + 1], 0x00};
                    break;
                }
                if (verify == 4) {
                    return -1;
                }
                tvr[2] |= 0x08; // PIN pad present, PIN not entered
                if (!next) {
                    cvmResult = new byte[]{cvmList[i], cvmList[i + 1], 0x01};
                    tvr[2] |= (byte) 0x80;
                    break;
                }
            } else if (method == 0x01 || method == 0x03 || method == 0x04) {
                int outcome = offlinePin(card, l, pan, next, method == 0x04, timeoutMs);
                if (outcome < 0) {
                    return outcome;
                }
                if (outcome == 0) {
                    cvmResult = new byte[]{cvmList[i], cvmList[i + 1], 0x02};
                    break;
                }
                tvr[2] |= outcome == 2 ? 0x20 : 0x08; // PIN try limit exceeded / PIN not entered
                if (!next) {
                    cvmResult = new byte[]{cvmList[i], cvmList[i + 1], 0x01};
                    tvr[2] |= (byte) 0x80;
                    break;
                }
            } else if (method == 0x1E || method == 0x1F) {
                cvmResult = new byte[]{cvmList[i], cvmList[i + 1], (byte) (method == 0x1E ? 0x00 : 0x02)};
                break;
            } else if (!next) {
                tvr[2] |= (byte) 0x80;
                break;
            }
        }
        tags.put("9F34", cvmResult);
        tsi[0] |= 0x40;

        // terminal risk management and action analysis
        long amount = params.getLong("transAmount");
        if (amount >= aid.FloorLimit) {
            tvr[3] |= (byte) 0x80;
        }
        tsi[0] |= 0x08;
        tags.put("95", tvr);
        tags.put("9B", tsi);
        // Terminal action analysis in this stub weighs only the denial codes (the terminal's TAC
        // and the card's IAC). Otherwise it always asks the card for an ARQC. An EMV kernel also
        // weighs the online and default action codes and may ask for a TC to approve offline, so
        // in this stub a result of 1 depends only on the card answering with a TC.
        boolean denial = matches(tvr, aid.TACDenial) || matches(tvr, tags.get("9F0E"));
        byte[] cdol1 = BerTlv.dolData(tags.get("8C"), tags);
        rsp = card.exchange(command(0x80, 0xAE, denial ? 0x00 : 0x80, 0, cdol1));
        if (sw(rsp) != 0x9000) {
            return -3;
        }
        int cid = generateAcResult(data(rsp), tags);
        publish(tags);
        if (cid == 0x40) {
            fillResult(result, tags, null);
            return 1;
        }
        if (cid != 0x80) {
            fillResult(result, tags, null);
            return 3;
        }

        // online
        Bundle encrypt = params.getBundle(device == 1 ? "encryptContact" : "encryptContactless");
        byte[] encryptData = encrypt == null ? new byte[0] : encryptData(encrypt, tags, pan);
        if (encryptData == null) {
            result.putInt("encryptResult", 65235);
            return -3;
        }
        Bundle online = new Bundle();
        online.putInt("encryptResult", 0);
        online.putByteArray("emvData", emvData(tags));
        online.putByteArray("encryptData", encryptData);
        l.onRequestOnlineProcess(online);
        Object answer = onlineAnswers.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (answer == null) {
            return -2;
        }
        if (answer == CANCEL) {
            return -1;
        }
        Bundle reply = (Bundle) answer;
        int code = reply.getInt("outAuthRespCode", 1);
        boolean approved = code == 0;
        tags.put("8A", (approved ? "00" : code == 2 ? "05" : code == 3 ? "01" : "Z3").getBytes());
        if (reply.getByteArray("outAuthData") != null) {
            tags.put("91", reply.getByteArray("outAuthData"));
        }
        ByteArrayOutputStream scriptResults = new ByteArrayOutputStream();
        runScripts(card, reply.getByteArray("outIssuerScript"), "71", tvr, scriptResults);
        byte[] cdol2 = BerTlv.dolData(tags.get("8D"), tags);
        rsp = card.exchange(command(0x80, 0xAE, approved ? 0x40 : 0x00, 0, cdol2));
        if (sw(rsp) != 0x9000) {
            return -3;
        }
        cid = generateAcResult(data(rsp), tags);
        runScripts(card, reply.getByteArray("outIssuerScript"), "72", tvr, scriptResults);
        tsi[0] |= 0x20;
        publish(tags);
        fillResult(result, tags, encryptData);
        if (scriptResults.size() > 0) {
            result.putByteArray("scriptResult", scriptResults.toByteArray());
        }
        return cid == 0x40 ? 2 : 3;
    }

    /**
     * The issuer's scripts in the given template (71 before the second GENERATE AC, 72 after): the
     * card gets each 86 command in turn, a script stopping at its first failing one (TVR byte 5);
     * per script, the result (2x done, 1n failed at command n) and its 9F18 identifier.
     */
    private static void runScripts(StandInCard card, byte[] scripts, String template, byte[] tvr,
                                   ByteArrayOutputStream results) {
        for (Map.Entry<String, byte[]> script : BerTlv.list(scripts == null ? new byte[0] : scripts)) {
            if (!script.getKey().equals(template)) {
                continue;
            }
            byte[] id = new byte[4];
            int outcome = 0x20;
            int n = 0;
            for (Map.Entry<String, byte[]> item : BerTlv.list(script.getValue())) {
                if (item.getKey().equals("9F18")) {
                    id = item.getValue();
                } else if (item.getKey().equals("86")) {
                    int sw1 = sw(card.exchange(item.getValue())) >> 8;
                    if (sw1 != 0x90 && sw1 != 0x62 && sw1 != 0x63) {
                        outcome = 0x10 | Math.min(++n, 15);
                        tvr[4] |= template.equals("71") ? 0x20 : 0x10;
                        break;
                    }
                    n++;
                }
            }
            results.write(outcome);
            results.write(id, 0, id.length);
        }
    }

    /**
     * A swiped card: onEmvProcess(4) with the tracks, then the encrypted tracks go online like an
     * ARQC; approved (0) gives 2, else 3.
     */
    private int swipe(String[] tracks, Bundle params, IPosEmvCoreListener l, Bundle result, long timeoutMs)
            throws Exception {
        Bundle event = new Bundle();
        String[] names = {"track1", "track2", "track3"};
        for (int i = 0; i < 3; i++) {
            if (tracks[i] != null) {
                event.putByteArray(names[i], tracks[i].getBytes());
            }
        }
        l.onEmvProcess(4, event);
        String track2 = tracks[1] == null ? "" : tracks[1];
        String pan = track2.contains("=") ? track2.substring(0, track2.indexOf('=')) : track2;
        Bundle encrypt = params.getBundle("encryptMagstripe");
        Map<String, byte[]> tags = new LinkedHashMap<>();
        if (tracks[1] != null) {
            tags.put("57", tracks[1].getBytes());
        }
        byte[] encryptData = encrypt == null ? new byte[0] : encryptData(encrypt, tags, pan);
        if (encryptData == null) {
            result.putInt("encryptResult", 65235);
            return -3;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, encryptData);
        String[] trackTags = {"DF30", null, "DF36"};
        for (int i = 0; i < 3; i += 2) {
            if (tracks[i] != null) {
                write(out, BerTlv.encode(trackTags[i], encrypt(encrypt, keyFor(encrypt), tracks[i].getBytes())));
            }
        }
        encryptData = out.toByteArray();
        Bundle online = new Bundle();
        online.putInt("encryptResult", 0);
        online.putByteArray("emvData", new byte[0]);
        online.putByteArray("encryptData", encryptData);
        l.onRequestOnlineProcess(online);
        Object answer = onlineAnswers.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (answer == null) {
            return -2;
        }
        if (answer == CANCEL) {
            return -1;
        }
        fillResult(result, new HashMap<String, byte[]>(), encryptData);
        return ((Bundle) answer).getInt("outAuthRespCode", 1) == 0 ? 2 : 3;
    }

    private byte[] keyFor(Bundle encrypt) {
        int index = encrypt.getInt("encryptKeyIndex");
        return encrypt.getInt("encryptType") == 3
                ? security.getKey(StandInSecurityService.KEY_TYPE_DUKPT, index) : security.getKey(9, index);
    }

    /**
     * Offline plaintext (or, enciphered, with the card's PIN key and a challenge) PIN: asks for the
     * PIN with the card's try counter until the card accepts it (0), the PIN is blocked (2) or not
     * entered (1); -1 cancelled, -2 time-out.
     */
    private int offlinePin(StandInCard card, IPosEmvCoreListener l, String pan, boolean bypass, boolean enciphered, long timeoutMs)
            throws Exception {
        byte[] rsp = card.exchange(new byte[]{(byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x17, 0x00});
        int tries = sw(rsp) == 0x9000 && rsp.length >= 6 ? rsp[3] & 0xFF : 3;
        if (tries == 0) {
            return 2;
        }
        while (true) {
            Bundle pin = new Bundle();
            pin.putInt("pinType", enciphered ? 2 : 0);
            pin.putString("pinCard", pan);
            pin.putBoolean("pinBypass", bypass);
            pin.putInt("pinCounter", tries);
            if (enciphered) {
                java.security.interfaces.RSAPublicKey key = card.getPinPublicKey();
                byte[] challenge = card.exchange(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08});
                if (key == null || sw(challenge) != 0x9000) {
                    return 1;
                }
                byte[] modulus = key.getModulus().toByteArray();
                pin.putByteArray("pinModule", Arrays.copyOfRange(modulus, modulus.length - 128, modulus.length));
                pin.putByteArray("pinExponent", key.getPublicExponent().toByteArray());
                pin.putByteArray("pinCardRandom", Arrays.copyOf(challenge, 8));
            }
            l.onRequestInputPin(pin);
            Object answer = pinAnswers.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (answer == null) {
                return -2;
            }
            if (answer == CANCEL) {
                return -1;
            }
            Bundle b = (Bundle) answer;
            int verify = b.getInt("outPinVerifyResult", 4);
            if (verify == 0) {
                return 0;
            }
            if (verify == 3 && b.getInt("outPinTryCounter") > 0) {
                tries = b.getInt("outPinTryCounter");
                continue;
            }
            if (verify == 4) {
                return -1;
            }
            return verify == 2 ? 2 : 1;
        }
    }

    private void terminalData(Bundle params, Map<String, byte[]> tags) {
        Date now = new Date();
        tags.put("9F02", bcd(params.getLong("transAmount"), 6));
        tags.put("9F03", bcd(params.getLong("transAmountOther"), 6));
        tags.put("9C", new byte[]{(byte) params.getInt("transType", 0)});
        tags.put("9A", Util.HexStringToByteArray(new SimpleDateFormat("yyMMdd").format(now)));
        tags.put("9F21", Util.HexStringToByteArray(new SimpleDateFormat("HHmmss").format(now)));
        byte[] un = new byte[4];
        random.nextBytes(un);
        tags.put("9F37", un);
        Bundle t;
        synchronized (this) {
            t = terminal.get(1);
        }
        if (t != null) {
            putSetting(tags, "9F1A", t, "TerminalCountryCode");
            putSetting(tags, "5F2A", t, "TransCurrencyCode");
            putSetting(tags, "5F36", t, "TransCurrencyExp");
            putSetting(tags, "9F35", t, "TerminalType");
            putSetting(tags, "9F33", t, "TerminalCapability");
            putSetting(tags, "9F40", t, "TerminalExCapability");
            putSetting(tags, "9F39", t, "TerminalEntryMode");
            if (t.getByteArray("TerminalId") != null) {
                tags.put("9F1C", t.getByteArray("TerminalId"));
            }
            if (t.getByteArray("MerchantId") != null) {
                tags.put("9F16", t.getByteArray("MerchantId"));
            }
            if (t.getByteArray("MerchantName") != null) {
                tags.put("9F4E", t.getByteArray("MerchantName"));
            }
        }
    }

    /** Settings given as hex digits in text ("0156") are taken as the bytes they spell. */
    private static void putSetting(Map<String, byte[]> tags, String tag, Bundle t, String key) {
        byte[] v = t.getByteArray(key);
        if (v == null || v.length == 0) {
            return;
        }
        String s = new String(v);
        tags.put(tag, s.matches("([0-9A-Fa-f]{2})+") ? Util.HexStringToByteArray(s) : v);
    }

    private int generateAcResult(byte[] rsp, Map<String, byte[]> tags) {
        if ((rsp[0] & 0xFF) == 0x80) {
            tags.put("9F27", new byte[]{rsp[2]});
            tags.put("9F36", Arrays.copyOfRange(rsp, 3, 5));
            tags.put("9F26", Arrays.copyOfRange(rsp, 5, 13));
            if (rsp.length > 13) {
                tags.put("9F10", Arrays.copyOfRange(rsp, 13, rsp.length));
            }
        } else {
            BerTlv.parseInto(rsp, tags);
        }
        byte[] cid = tags.get("9F27");
        return cid == null ? 0 : cid[0] & 0xC0;
    }

    private synchronized void publish(Map<String, byte[]> tags) {
        kernel.putAll(tags);
    }

    private void fillResult(Bundle result, Map<String, byte[]> tags, byte[] encryptData) {
        result.putInt("encryptResult", 0);
        result.putByteArray("emvData", emvData(tags));
        if (encryptData != null) {
            result.putByteArray("encryptData", encryptData);
        }
    }

    /** The transaction data in the clear, less the card number and track data. */
    private static byte[] emvData(Map<String, byte[]> tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : tags.entrySet()) {
            String tag = e.getKey();
            if (tag.equals("5A") || tag.equals("57") || tag.equals("9F38") || tag.equals("8C")
                    || tag.equals("8D") || tag.equals("8E") || tag.equals("94")) {
                continue;
            }
            byte[] tlv = BerTlv.encode(tag, e.getValue());
            out.write(tlv, 0, tlv.length);
        }
        return out.toByteArray();
    }

    /**
     * DF33 masked PAN and DF34 KSN as text, DF31 the encrypted track-2 data, DF37 the encrypted
     * transaction data; null when the key the settings name is not loaded.
     */
    private byte[] encryptData(Bundle encrypt, Map<String, byte[]> tags, String pan) throws Exception {
        int index = encrypt.getInt("encryptKeyIndex");
        int type = encrypt.getInt("encryptType");
        byte[] key;
        byte[] ksn;
        if (type == 3) {
            key = security.getKey(StandInSecurityService.KEY_TYPE_DUKPT, index);
            ksn = security.getKsn(index);
        } else {
            key = security.getKey(9, index);
            ksn = new byte[10];
        }
        if (key == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder masked = new StringBuilder(pan);
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.setCharAt(i, '*');
        }
        write(out, BerTlv.encode("DF33", masked.toString().getBytes()));
        write(out, BerTlv.encode("DF34", Util.byteArray2Hex(ksn).getBytes()));
        if (tags.containsKey("57")) {
            write(out, BerTlv.encode("DF31", encrypt(encrypt, key, tags.get("57"))));
        }
        if (encrypt.getBoolean("encryptEmvData")) {
            write(out, BerTlv.encode("DF37", encrypt(encrypt, key, emvData(tags))));
        }
        return out.toByteArray();
    }

    private static byte[] encrypt(Bundle settings, byte[] key, byte[] data) throws Exception {
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        Arrays.fill(padded, data.length, padded.length, settings.getByte("encryptPadding", (byte) 0));
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher c;
        if (settings.getInt("encryptMode") == 2) {
            byte[] iv = settings.getByteArray("encryptVector");
            c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv == null ? new byte[8] : iv));
        } else {
            c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        }
        return c.doFinal(padded);
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    private static boolean matches(byte[] tvr, byte[] actionCode) {
        if (actionCode == null) {
            return false;
        }
        for (int i = 0; i < Math.min(tvr.length, actionCode.length); i++) {
            if ((tvr[i] & actionCode[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    private static byte[] bcd(long value, int bytes) {
        String digits = String.valueOf(Math.max(0, value));
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < bytes * 2; i++) {
            sb.append('0');
        }
        return Util.HexStringToByteArray(sb.append(digits).toString());
    }

    private static byte[] select(byte[] aid) {
        return command(0x00, 0xA4, 0x04, 0x00, aid);
    }

    private static byte[] command(int cla, int ins, int p1, int p2, byte[] data) {
        byte[] apdu = new byte[6 + data.length];
        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
        return apdu;
    }

    private static int sw(byte[] rsp) {
        return rsp.length < 2 ? 0 : ((rsp[rsp.length - 2] & 0xFF) << 8) | (rsp[rsp.length - 1] & 0xFF);
    }

    private static byte[] data(byte[] rsp) {
        return Arrays.copyOf(rsp, Math.max(0, rsp.length - 2));
    }
}
