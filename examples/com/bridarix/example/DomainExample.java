/*
 * Connects to a domain, waits for its first status update, then prints the peers and license and
 * picks one agent to host the archive and transaction processes for "demo". It lists the
 * database's processes and runs quiesce, validate and unquiesce before a bounded shutdown and
 * disconnect.
 */
package com.bridarix.example;

import com.bridarix.entity.Agent;
import com.bridarix.entity.ArchiveSpec;
import com.bridarix.entity.Database;
import com.bridarix.entity.DomainAdapter;
import com.bridarix.entity.ManagedDomain;
import com.bridarix.entity.Process;
import com.bridarix.entity.TransactionSpec;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Connects to a domain, starts an archive and a transaction process for a database, works with
 * that database and shuts it down.
 * Arguments: brokerHost brokerPort user password
 */
public class DomainExample {

    public static void main(String[] args) throws Exception {
        InetAddress host = InetAddress.getByName(args[0]);
        final CountDownLatch status = new CountDownLatch(1);
        ManagedDomain domain = new ManagedDomain(host, Integer.parseInt(args[1]), args[2], args[3],
                new DomainAdapter() {
                    @Override
                    public void statusUpdateFinished(Agent broker) {
                        status.countDown();
                    }
                });
        // In the adapter here, only statusUpdateFinished releases this wait, so peers and
        // processes are known before they are read below.
        status.await();
        System.out.println("domain " + domain.getName());
        Agent agent = null;
        for (Agent peer : domain.getPeers()) {
            System.out.println("peer " + peer.getId() + (peer.isBroker() ? " broker " : " agent ")
                    + peer.getAddress().getHostAddress() + ":" + peer.getPort());
            // Keeps the first peer, then lets any non-broker replace it, e.g. [broker B, agent A1,
            // agent A2] gives A2; with only brokers the first one stays, and at least one peer is
            // needed.
            if (agent == null || !peer.isBroker()) {
                agent = peer;
            }
        }
        System.out.println("license " + domain.getLicense());

        // The "demo" path sits inside a fresh temporary directory and is not created here.
        String archiveDir = Files.createTempDirectory("archive").resolve("demo").toString();
        Process archive = agent.startProcess(
                new ArchiveSpec(agent.getAddress(), "demo", null, archiveDir, true, false), 10000);
        System.out.println("started archive process " + archive.getPid() + " in " + archiveDir);
        Process transaction = agent.startProcess(new TransactionSpec(agent.getAddress(), "demo", null), 10000);
        System.out.println("started transaction process " + transaction.getPid());

        Database database = domain.getDatabase("demo");
        for (Process process : database.getProcesses()) {
            System.out.println("process " + process.getPid() + (process.isTransactional() ? " transaction " : " archive ")
                    + process.getAddress().getHostAddress() + ":" + process.getPort() + " on " + process.getAgentId());
        }
        System.out.println("configuration " + transaction.getConfiguration());

        database.quiesce();
        database.validate();
        database.unquiesce();
        System.out.println("quiesced, validated and unquiesced " + database.getName());
        System.out.println("shut down within 10 s: " + database.shutdown(10000));
        domain.disconnect();
    }
}
